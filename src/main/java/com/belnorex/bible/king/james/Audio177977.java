/*
 * Shows one audio playlist in a RecyclerView above a bar of transport controls, and drives
 * playback through a bound AudioService and downloads through a bound AudioCacheService. On
 * creation it either builds the playlist at once from resource arrays or asks
 * Audio177977_PlaylistManager to load or expand it. The manager answers by local broadcast, and
 * PlaylistManagerReceiver swaps in the new playlist, syncs it with the service and repopulates the
 * list. onStart binds both services and registers three receivers, and onStop undoes all of it, so
 * each visible period has its own bindings; AudioServiceReceiver keeps the seek bar, title and
 * buttons in step with the service. Row context menus send ringtone, share, download, delete and
 * track-info actions through onContextItemSelected, including the write-settings and storage
 * permission steps. Shuffle and repeat modes kept in shared preferences take precedence over the
 * playlist's or the service's own values.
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

import com.belnorex.bible.king.james.AndromoActivity.ActivityHelper;
import com.belnorex.bible.king.james.AudioListAdapter.ContextMenuListener;
import com.belnorex.bible.king.james.AudioListAdapter.ItemClickListener;
import com.belnorex.bible.king.james.AudioService.PlaybackState;
import com.belnorex.bible.king.james.CacheItem.CacheState;
import com.belnorex.bible.king.james.Playlist.AdvanceReason;
import com.belnorex.bible.king.james.Playlist.ExpandMode;
import com.belnorex.bible.king.james.Playlist.PlaylistExpander;
import com.belnorex.bible.king.james.Playlist.RepeatMode;
import com.belnorex.bible.king.james.Playlist.ShuffleMode;

import java.io.File;
import java.io.IOException;

/**
 * Acts as click listener for every control button and as the adapter's item-click and context-menu
 * listener, so all row and button input ends up in this class. Several fields are package-visible
 * so that helper code in the same package, such as the track-info callbacks and the static helpers
 * near the end, can read and write them.
 */
public class Audio177977 extends AndromoActivity implements View.OnClickListener, ContextMenuListener, ItemClickListener {
    private static boolean initialized;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * The playlist shown in the list. It is replaced when the manager delivers a loaded or
     * expanded playlist, and when the bound service already holds the same playlist, in which case
     * the service's instance is adopted. Its identity can therefore change after onCreate, and
     * code should read the field again rather than keep a copy.
     */
    private Playlist playlist;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private LocalBroadcastManager broadcastManager;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private String currentTrackTitle;
    /**
     * Refreshed from PodcastPreferences on every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * Together with pendingRequestId, records a sound-setting request that is waiting on a
     * permission: the type (1 ringtone, 2 notification, 3 alarm) and the list position. -1 means
     * nothing is pending. Both are reset to -1 together once the request is carried out, declined
     * or cancelled.
     */
    private int pendingRequestCode = -1;
    private int pendingRequestId = -1;
    private int controlsColor;
    private MenuItem refreshMenuItem;
    /**
     * Whether the refresh menu item is kept. It is set only for expandable playlists and is saved
     * across recreation under NeedRefreshAction.
     */
    private boolean refreshPending;
    /**
     * Set when refresh progress is requested before the menu item exists. onCreateOptionsMenu then
     * shows the progress once it has found the item.
     */
    private boolean progressWhenReady;
    /**
     * True when the track arrays describe a playlist that must be loaded or expanded through the
     * manager service rather than built directly. Both onRestart and onStop check it.
     */
    private boolean playlistExpandable;
    private View trackInfoView;
    /**
     * The trackInfo* values hold what the track-info dialog (id 2) shows. They are saved in
     * onSaveInstanceState and restored in onCreate so that the dialog can be filled again after
     * recreation.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * True while the info dialog is up. It is cleared by the dialog's OK button and by cancelling.
     */
    boolean showingTrackInfo;
    /**
     * The item whose info is being fetched while progress dialog 3 is visible. It is non-null only
     * while a lookup is pending, and it is saved so that a recreated activity knows a lookup was
     * under way.
     */
    AudioItem pendingTrackInfoItem;
    private TrackInfoLoader trackInfoAdapter;
    /**
     * The running lookup task, kept so that the progress dialog's cancel handler and onDestroy can
     * cancel it.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Compared with a live-stream uri by isNewBadHtml. When they are equal the remote metadata
     * fetch is skipped and empty metadata is shown instead.
     */
    volatile String lastBadHtml;
    private boolean retainingInstance;
    private Toast toast;
    /**
     * Despite its name, this is the main tint for play, pause, previous, next, both time texts and
     * the title, and also the "on" tint for the shuffle and repeat indicators. repeatOnColor is
     * the secondary tint that those indicators use when they are off.
     */
    private int shuffleOnColor;
    private int repeatOnColor;
    /**
     * True between cacheServiceConnection's connect and disconnect callbacks, and reset when
     * onStop unbinds.
     */
    private boolean cacheBound;
    /**
     * The reconcile task started on each cache-service connection. It is cancelled in onStop.
     */
    private PlaylistTrackCacheTask cacheTask;
    /**
     * Passed to AdGate.getTitle to build fallback share text when no track description is
     * available.
     */
    int savedIndex;
    /**
     * serviceBound turns true in onServiceConnected, while bindRequested turns true as soon as
     * bindService is called. onStop unbinds when either is set, so a bind that is still connecting
     * is also released.
     */
    private boolean serviceBound;
    private boolean bindRequested;
    /**
     * These four flags decide which context-menu entries onCreateItemContextMenu adds, and
     * onContextItemSelected checks them again before acting.
     */
    private boolean ringtoneEnabled;
    private boolean notificationEnabled;
    private boolean alarmEnabled;
    private boolean shareEnabled;
    private boolean showShareAction;
    /**
     * When true, track 0 starts once both the playlist and the audio service are available.
     */
    private boolean autoPlayPending;
    /**
     * Flipped by the blink runnable on each run, so successive runs alternate between hiding and
     * showing the current-time text.
     */
    private boolean blinkVisible;
    /**
     * Created in the constructor, which for an activity runs on the main thread, so runnables
     * posted through it run on the UI thread.
     */
    private final Handler handler;
    private int rotation;
    /**
     * A track index taken from the launching intent's AutoPlayTrack extra, with -1 meaning none.
     * Whichever of onServiceConnected and populateList first has both a playlist and a service
     * plays it, then resets it to -1.
     */
    private int autoPlayTrack;
    /**
     * Static, so one helper serves every instance. checkAccess uses it.
     */
    private static ActivityHelper adHelper;
    private BlinkTimer blinkHelper;
    private Runnable progressUpdater;
    private ServiceConnection audioServiceConnection;
    private ServiceConnection cacheServiceConnection;
    /**
     * Both service references come from the binder's serviceRef when the connection is made. They
     * stay null until then, and onDestroy clears audioService.
     */
    private AudioCacheService audioCacheService;
    private AudioService audioService;

    /**
     * Sets the defaults and builds the two service connections plus the blink and progress
     * runnables. Being anonymous classes, they all capture this activity.
     */
    public Audio177977() {
        this.savedIndex = -1;
        this.pendingRequestCode = -1;
        this.pendingRequestId = -1;
        this.playerType = PlayerType.STREAM;
        this.toast = null;
        this.shuffleOnColor = 0xDFFFFFFF;
        this.repeatOnColor = 0xDFFFFFFF;
        this.serviceBound = false;
        this.bindRequested = false;
        this.ringtoneEnabled = false;
        this.notificationEnabled = false;
        this.alarmEnabled = false;
        this.shareEnabled = true;
        this.showShareAction = true;
        this.blinkVisible = false;
        this.handler = new Handler();
        this.rotation = -1;
        this.autoPlayTrack = -1;
        // Runs each time the audio service is bound, which happens in onStart or in playTrack.
        this.audioServiceConnection = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder service) {
                // The binder holds a reference to the service object, and the null checks below
                // allow for that reference being empty.
                audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
                serviceBound = true;
                // The controls are refreshed before the playlists are reconciled, so the seek bar
                // and buttons reflect the service state straight away.
                updateControls();
                // If the service is paused on this playlist, the elapsed time starts blinking
                // again, since onStop stopped it.
                if ((audioService != null) && isPlayingPlaylist() && (audioService.getState() == PlaybackState.Paused)) {
                    if (blinkHelper != null) {
                        blinkHelper.start();
                    }
                }
                /*
                 * Adopt the service's copy of this playlist, or hand ours to the service
                 */
                if ((playlist != null) && (audioService != null)) {
                    // There are three outcomes. If the service holds a non-empty playlist that is
                    // the same as ours, we adopt the service's instance, with its current index
                    // and state, and point the adapter at it. If it holds a different non-empty
                    // playlist, both are left alone. If it holds nothing or an empty playlist,
                    // ours is handed to it.
                    final Playlist newPlaylist = audioService.getPlaylist();
                    if ((newPlaylist != null) && (newPlaylist.size() != 0)) {
                        if (playlist.isSamePlaylist(newPlaylist)) {
                            playlist = newPlaylist;
                            // startIndex is reset to 0 and auto-resume is turned off whenever this
                            // activity takes or gives the service's playlist, which is the same
                            // pattern used before every play request in this class.
                            audioService.startIndex = 0;
                            audioService.setAutoResume(false);
                            final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                ((AudioListAdapter) adapter).setPlaylist(newPlaylist);
                            }
                        }
                    } else {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                        audioService.setAutoResume(false);
                    }
                    // An explicit auto-play track wins over autoPlayPending. Both are cleared so
                    // that the start happens only once; populateList covers the case where the
                    // playlist arrives after the service.
                    if (autoPlayTrack >= 0) {
                        playTrack(autoPlayTrack);
                        autoPlayTrack = -1;
                        autoPlayPending = false;
                    } else if (autoPlayPending) {
                        playTrack(0);
                        autoPlayPending = false;
                    }
                }
                // The indicators are refreshed last because resolveShuffleMode and
                // resolveRepeatMode can fall back to the playlist or service values that were just
                // reconciled.
                updateShuffleIndicator(resolveShuffleMode());
                updateRepeatIndicator(resolveRepeatMode());
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
                // Only the flag is cleared; the audioService reference itself stays until
                // onDestroy.
                serviceBound = false;
            }
        };
        this.cacheServiceConnection = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder service) {
                // Runs each time the cache service is bound in onStart.
                audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
                cacheBound = true;
                // The shared cache file is selected first, and then the per-activity file name is
                // passed to mergeAndDelete, so that call works against the file just selected.
                audioCacheService.setCurrentFile("audio_cache.dat");
                audioCacheService.mergeAndDelete("Audio177977_cache.dat");
                // A new task is built for every connection, because an AsyncTask can be executed
                // only once. The activity is assigned before execute because doInBackground reads
                // it.
                cacheTask = new PlaylistTrackCacheTask();
                cacheTask.activity = Audio177977.this;
                cacheTask.execute();
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
                cacheBound = false;
                // Disconnection also drops trackInfoAdapter.
                trackInfoAdapter = null;
            }
        };
        // Each run toggles the visibility of the current-time text. It does nothing while that
        // view has not been looked up yet.
        this.blinkHelper = new BlinkTimer(new Runnable() {
            @Override
            public void run() {
                final TextView textView = currentTimeView;
                if (textView != null) {
                    textView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                    blinkVisible = !blinkVisible;
                }
            }
        });
        // Polls the service position into the seek bar and the time text. It posts itself again
        // 1000 ms later only while the service is playing, so the polling ends by itself on pause
        // or stop.
        this.progressUpdater = new Runnable() {
            @Override
            public void run() {
                if (audioService != null) {
                    final SeekBar seekBar = Audio177977.this.seekBar;
                    if (seekBar != null) {
                        final int seekPosition = audioService.getPosition();
                        // getPosition returns -1 when there is no position, and the time text then
                        // shows 0:00.
                        if (seekPosition != -1) {
                            seekBar.setProgress(seekPosition);
                            setCurrentTimeText(TimeFormatter.format(seekPosition));
                        } else {
                            seekBar.setProgress(seekPosition);
                            setCurrentTimeText("0:00");
                        }
                        if (audioService.isPlaying()) {
                            // Posting through the seek bar runs the next poll on the UI thread.
                            seekBar.postDelayed(progressUpdater, 1000L);
                        }
                    }
                }
            }
        };
    }

    static {
        // The ad helper is created once, when the class is loaded, and all instances share it.
        Audio177977.initialized = true;
        Audio177977.adHelper = new ActivityHelper();
    }

    @Override
    public final String[] getActivityClasses() {
        // The activity class names come from the activity_000_classes string array resource.
        return this.getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected final String getActivityTitle() {
        return this.getString(R.string.Audio177977_activity_title);
    }

    @Override
    protected final String getActivityType() {
        return "Audio";
    }

    @Override
    protected final boolean checkAccess() {
        // Delegates the access check to the shared helper with the key "none".
        return Audio177977.adHelper.isEnabled(this, "none");
    }

    @Override
    protected final void setContentLayout() {
        this.setContentView(R.layout.audio_main);
    }

    @Override
    public final void refreshAds() {
        // The superclass refresh runs first, then a content ad is loaded into contentAdLayout.
        super.refreshAds();
        final LinearLayout adLayout = (LinearLayout) this.findViewById(R.id.contentAdLayout);
        AdManager.loadContentAd(this, adLayout);
    }

    /**
     * Both arguments are colors. For playlist, -1 leaves the controls background as it is. popup
     * is passed to applyThemeColors, where -1 means the toolbar theme's text color is used
     * instead.
     */
    @Override
    protected final void applyColors(final int playlist, final int popup) {
        if (playlist != -1) {
            this.controlsColor = playlist;
            final LinearLayout musicControls = (LinearLayout) this.findViewById(R.id.music_controls);
            if (musicControls != null) {
                musicControls.setBackgroundColor(this.controlsColor);
            }
        }
        this.applyThemeColors(popup);
    }

    /**
     * If the refresh menu item already exists, its action view is expanded now. Otherwise
     * progressWhenReady is set, so that onCreateOptionsMenu, which runs later, shows the progress
     * once it has found the item.
     */
    private void showRefreshProgress() {
        boolean refresh = true;
        if (this.refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(this.refreshMenuItem);
            refresh = false;
        }
        this.progressWhenReady = refresh;
    }

    /**
     * Collapses the action view if the item exists and always clears the deferred flag, so a menu
     * built later does not show stale progress.
     */
    private void hideRefreshProgress() {
        if (this.refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(this.refreshMenuItem);
        }
        this.progressWhenReady = false;
    }

    /**
     * The seek bar is looked up again on every call because onStop nulls the field. Only when the
     * service is bound and holding this playlist do the controls reflect live playback. A bound
     * service holding another playlist and an unbound service both reset the UI to the idle state.
     */
    private void updateControls() {
        this.seekBar = (SeekBar) this.findViewById(R.id.seekbar);
        final SeekBar seekBar = this.seekBar;
        if (seekBar != null) {
            AudioService audioService = this.audioService;
            if (audioService != null) {
                if (this.isPlayingPlaylist()) {
                    seekBar.setEnabled(true);
                    if (audioService.hasTrack()) {
                        seekBar.setMax(audioService.getDuration());
                        // The title is resynced only when it is missing or shows the no_track
                        // placeholder, so text set by broadcasts, such as an error message, is not
                        // overwritten.
                        if ((this.trackTitleView == null) || (this.currentTrackTitle == null)
                                || this.currentTrackTitle.equals(this.getString(R.string.no_track))) {
                            /* Sync the track title in case it's wrong */
                            this.setTrackTitle(audioService.getNowPlayingText());
                        }
                        final int position = audioService.getPosition();
                        if (position != -1) {
                            seekBar.setProgress(position);
                            this.setCurrentTimeText(TimeFormatter.format(position));
                        } else {
                            seekBar.setProgress(0);
                            this.setCurrentTimeText("0:00");
                        }
                        final int duration = audioService.getDuration();
                        // A duration of -1 means it is unknown, and the total time then shows
                        // 0:00.
                        this.setTotalTimeText((duration != -1) ? TimeFormatter.format(duration) : "0:00");
                        if (audioService.isPlaying()) {
                            // Starts the one-second polling chain in progressUpdater.
                            seekBar.postDelayed(this.progressUpdater, 1000L);
                        }
                    } else {
                        seekBar.setProgress(0);
                    }
                    // The listener is replaced on each call. Only changes made by the user
                    // (fromUser) are acted on, so setProgress calls from code never trigger a
                    // seek. The service seeks only when it holds this playlist, but the time text
                    // follows the thumb either way.
                    seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                        @Override
                        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                            if (fromUser && (Audio177977.this.audioService != null)) {
                                if (Audio177977.this.isPlayingPlaylist()) {
                                    Audio177977.this.audioService.seekTo(progress);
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
                    this.updatePlayPauseButtons(audioService.isPlaying());
                } else {
                    // The idle state: the bar is disabled, the times read 0:00, the title is the
                    // placeholder and blinking stops. The list is refreshed so that rows drop any
                    // playing highlight.
                    seekBar.setEnabled(false);
                    seekBar.setProgress(0);
                    this.updatePlayPauseButtons(false);
                    this.setCurrentTimeText("0:00");
                    this.setTotalTimeText("0:00");
                    this.setTrackTitle(this.getString(R.string.no_track));
                    this.stopBlinking();
                    final RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            } else {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                this.updatePlayPauseButtons(false);
                this.setCurrentTimeText("0:00");
                this.setTotalTimeText("0:00");
                this.setTrackTitle(this.getString(R.string.no_track));
                this.stopBlinking();
                final RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * b tells whether the service is playing. The pause button shows only when b is true and the
     * service holds this playlist; in every other case the play button shows, so exactly one of
     * the two is visible. Both buttons are looked up lazily.
     */
    private void updatePlayPauseButtons(final boolean b) {
        boolean visible = false;
        if (b && this.isPlayingPlaylist()) {
            visible = true;
        }
        if (this.playButton == null) {
            this.playButton = (ImageButton) this.findViewById(R.id.play);
        }
        if (this.playButton != null) {
            if (visible) {
                this.playButton.setVisibility(View.GONE);
            } else {
                this.playButton.setVisibility(View.VISIBLE);
            }
        }
        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton) this.findViewById(R.id.pause);
        }
        if (this.pauseButton != null) {
            if (visible) {
                this.pauseButton.setVisibility(View.VISIBLE);
            } else {
                this.pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * The text is stored even when the view cannot be found, so updateControls and
     * onSaveInstanceState still see it. The view is cached, and onStop and playTrack null that
     * cache so the view is looked up again.
     */
    private final void setTrackTitle(final String currentTrackTitle) {
        this.currentTrackTitle = currentTrackTitle;
        if (this.trackTitleView == null) {
            this.trackTitleView = (TextView) this.findViewById(R.id.track_title);
        }
        if (this.trackTitleView != null) {
            this.trackTitleView.setText((CharSequence) currentTrackTitle);
        }
    }

    /**
     * Looks up and caches the total-time view on first use, and does nothing if the layout has no
     * such view.
     */
    private final void setTotalTimeText(final String text) {
        if (this.totalTimeView == null) {
            this.totalTimeView = (TextView) this.findViewById(R.id.time_total);
        }
        if (this.totalTimeView != null) {
            this.totalTimeView.setText((CharSequence) text);
        }
    }

    /**
     * The same lazy lookup is used for the current-time view, which the blink runnable and
     * stopBlinking also read.
     */
    private final void setCurrentTimeText(final String text) {
        if (this.currentTimeView == null) {
            this.currentTimeView = (TextView) this.findViewById(R.id.time_current);
        }
        if (this.currentTimeView != null) {
            this.currentTimeView.setText((CharSequence) text);
        }
    }

    /**
     * After stopping the timer the text is forced back to visible, so it cannot be left hidden at
     * an off phase of the blink.
     */
    private void stopBlinking() {
        if ((this.blinkHelper != null) && (this.currentTimeView != null)) {
            this.blinkHelper.stop();
            this.currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Builds "title (album, artist, year)", leaving out empty parts along with their commas, and
     * appends the uri of remote items after a space. With no title it uses the bare uri. The
     * result is wrapped in the listening_to string. For example, title "Intro", no album, artist
     * "Reader" and year "1611" give "Intro (Reader, 1611)".
     */
    private String describeTrack(final AudioItem audioItem) {
        String text = "";
        if (audioItem != null) {
            final String trackName = audioItem.title;
            if ((trackName != null) && (trackName.length() > 0)) {
                final String albumTitle = audioItem.album;
                final String artistName = audioItem.artist;
                final String trackYear = audioItem.year;
                final boolean hasAlbum = (albumTitle != null) && (albumTitle.length() > 0);
                final boolean hasArtist = (artistName != null) && (artistName.length() > 0);
                final boolean hasYear = (trackYear != null) && (trackYear.length() > 0);
                // The parentheses are added only when at least one of album, artist or year is
                // present; otherwise the title stands alone.
                if (hasAlbum || hasArtist || hasYear) {
                    text = text + trackName + " (";
                    if (hasAlbum) {
                        text += albumTitle;
                        if (hasArtist) {
                            text = text + ", " + artistName;
                        }
                        if (hasYear) {
                            text = text + ", " + trackYear;
                        }
                    } else if (hasArtist) {
                        text += artistName;
                        if (hasYear) {
                            text = text + ", " + trackYear;
                        }
                    } else if (hasYear) {
                        text += trackYear;
                    }
                    text += ")";
                } else {
                    text = text + trackName;
                }
                // Remote items get their uri even when a title exists, so the shared text points
                // at the source.
                if (audioItem.isRemote()) {
                    if (text.length() > 0) {
                        text += " ";
                    }
                    text += audioItem.uri;
                }
            } else {
                // Without a title the uri is used alone. The remote branch above is skipped here,
                // so the uri is not added twice.
                final String mediaName = audioItem.uri;
                if ((mediaName != null) && (mediaName.length() > 0)) {
                    text = audioItem.uri;
                }
            }
        }
        return this.getString(R.string.listening_to, text);
    }

    /**
     * The item id is the list position, because onCreateItemContextMenu passes the position as the
     * id, and the group id selects the action. Group 6 opens track info, groups 1–3 set sounds, 4
     * shares, 11 downloads and then plays, 12 downloads, 13 cancels a download, 14–15 play, 16
     * pauses, 17 stops, 18 restarts and 19 deletes. Unknown groups and item id -1 go to super;
     * handled groups return true.
     */
    @Override
    public boolean onContextItemSelected(final MenuItem item) {
        final int itemId = item.getItemId();
        if (itemId != -1) {
            final int groupId = item.getGroupId();
            if (groupId != 6) {
                Intent intent = null;
                switch (groupId) {
                    // For groups 1–3, write-settings permission must be granted first. If
                    // canWriteSettings is already true the flow goes straight to the
                    // storage-permission step; otherwise the user is sent to the system screen,
                    // and onActivityResult with request code 50 resumes it.
                    case 1: {
                        if (this.ringtoneEnabled) {
                            if (this.canWriteSettings()) {
                                this.requestStoragePermissionAndSet(1, itemId);
                                break;
                            }
                            this.requestWriteSettingsPermission(1, itemId);
                            break;
                        }
                        break;
                    }
                    case 2: {
                        if (this.notificationEnabled) {
                            if (this.canWriteSettings()) {
                                this.requestStoragePermissionAndSet(2, itemId);
                                break;
                            }
                            this.requestWriteSettingsPermission(2, itemId);
                            break;
                        }
                        break;
                    }
                    case 3: {
                        if (this.alarmEnabled) {
                            if (this.canWriteSettings()) {
                                this.requestStoragePermissionAndSet(3, itemId);
                                break;
                            }
                            this.requestWriteSettingsPermission(3, itemId);
                            break;
                        }
                        break;
                    }
                    // Shares a description of the row's track as plain text through an ACTION_SEND
                    // chooser, or shows a toast when the item or the playlist is missing.
                    case 4: {
                        if (this.shareEnabled) {
                            String text = "";
                            if (this.playlist != null) {
                                final AudioItem audioItem = this.playlist.getItem(itemId);
                                if (audioItem != null) {
                                    text = this.describeTrack(audioItem);
                                    if (text.length() == 0) {
                                        text = this.getString(R.string.listening_to, AdGate.getTitle(this, this.savedIndex));
                                    }
                                    intent = new Intent("android.intent.action.SEND");
                                    intent.setType("text/plain");
                                    intent.putExtra("android.intent.extra.TEXT", text);
                                } else {
                                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                                }
                            } else {
                                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                            }
                            if (intent != null) {
                                this.startActivity(intent);
                                break;
                            }
                            break;
                        }
                        break;
                    }
                    // Both play groups start the row's track and record a Play analytics event for
                    // this activity.
                    case 14:
                    case 15: {
                        this.playTrack(itemId);
                        analyticsEventName();
                        this.getString(R.string.Audio177977_activity_title);
                        Analytics.trackEvent("Audio", "Play", "Audio177977");
                        break;
                    }
                    case 16: {
                        // Pause is sent only when the service holds this playlist and the chosen
                        // row is its current track; in every other case nothing happens.
                        if ((this.audioService != null) && (this.playlist != null) && this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
                            this.audioService.startIndex = 0;
                            this.audioService.setAutoResume(false);
                            final Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                            this.startService(pauseIntent);
                            break;
                        }
                        break;
                    }
                    case 17: {
                        if ((this.audioService != null) && (this.playlist != null) && this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
                            this.audioService.startIndex = 0;
                            this.audioService.setAutoResume(false);
                            final Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                            this.startService(stopIntent);
                            break;
                        }
                        break;
                    }
                    // If the row is the current track, playback seeks to 0 and, when the cache
                    // service is bound, the item's recorded cache size is set to 0. For any other
                    // row only the cache size is reset, and only if the cache service is bound.
                    // The list refreshes only when one of these steps ran.
                    case 18: {
                        boolean b = false;
                        if ((this.audioService != null) && (this.playlist != null)) {
                            if (this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
                                this.audioService.startIndex = 0;
                                this.audioService.setAutoResume(false);
                                this.audioService.seekTo(0);
                                if (this.audioCacheService != null) {
                                    this.audioCacheService.setItemSize(this.playlist.getUri(itemId), 0);
                                }
                                b = true;
                            } else if (this.audioCacheService != null) {
                                this.audioCacheService.setItemSize(this.playlist.getUri(itemId), 0);
                                b = true;
                            }
                            if (b) {
                                final RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                                if (adapter != null) {
                                    adapter.notifyDataSetChanged();
                                }
                            }
                        }
                        break;
                    }
                    // Only downloadable items that are not live streams are downloaded. Without a
                    // bound cache service, a DOWNLOAD intent starts the service with AUTOPLAY
                    // false; otherwise the bound service's download is called directly.
                    case 12: {
                        if (this.playlist != null) {
                            final AudioItem audioItem = this.playlist.getItem(itemId);
                            if ((audioItem != null) && audioItem.isDownloadable()) {
                                if (!audioItem.type.isLiveStream()) {
                                    if (this.audioCacheService == null) {
                                        final Intent startDownloadIntent = new Intent("com.belnorex.bible.king.james.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                                        startDownloadIntent.putExtra("com.belnorex.bible.king.james.extra.FROM_URI", audioItem.uri);
                                        startDownloadIntent.putExtra("com.belnorex.bible.king.james.extra.AUTOPLAY", false);
                                        this.startService(startDownloadIntent);
                                        break;
                                    } else {
                                        this.audioCacheService.download(audioItem.uri);
                                        break;
                                    }
                                }
                            }
                            break;
                        }
                        break;
                    }
                    // Cancelling needs the bound cache service; without it the selection is
                    // ignored.
                    case 13: {
                        if ((this.playlist != null) && (this.audioCacheService != null)) {
                            final AudioItem audioItem = this.playlist.getItem(itemId);
                            if (audioItem != null) {
                                this.audioCacheService.cancelDownload(audioItem.uri);
                                break;
                            }
                            break;
                        } else {
                            break;
                        }
                    }
                    // Mirrors group 12: a DELETE intent starts the cache service when it is not
                    // bound, and the bound service's deleteItem is used otherwise.
                    case 19: {
                        if (this.playlist != null) {
                            final AudioItem audioItem = this.playlist.getItem(itemId);
                            if (audioItem != null) {
                                if (this.audioCacheService == null) {
                                    final Intent deleteIntent = new Intent("com.belnorex.bible.king.james.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
                                    deleteIntent.putExtra("com.belnorex.bible.king.james.extra.FROM_URI", audioItem.uri);
                                    this.startService(deleteIntent);
                                    break;
                                } else {
                                    this.audioCacheService.deleteItem(audioItem.uri);
                                    break;
                                }
                            } else {
                                break;
                            }
                        } else {
                            break;
                        }
                    }
                    // Downloads the item and then plays it. A PLAY intent for AudioService carries
                    // the track index, playlist id, manager key prefix, optional title and a
                    // PendingIntent that reloads the playlist file. It is wrapped in a
                    // PendingIntent that the cache service receives as the autoplay action to send
                    // after the download.
                    case 11: {
                        if (this.playlist != null) {
                            final AudioItem audioItem = this.playlist.getItem(itemId);
                            if ((audioItem != null) && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                                // Each PendingIntent gets a fresh request code from IdGenerator.
                                // With flags 0, a PendingIntent with the same request code and an
                                // equal intent would be reused rather than created anew.
                                final int startPlayerRequestCode = IdGenerator.next();
                                final Playlist playlist = this.playlist;
                                final String trackTitle = audioItem.title;
                                final Intent playIntent = new Intent("com.belnorex.bible.king.james.audio.action.PLAY", null, this, AudioService.class);
                                playIntent.putExtra("com.belnorex.bible.king.james.extra.TRACK_INDEX", itemId);
                                playIntent.putExtra("com.belnorex.bible.king.james.extra.PLAYER_TYPE", 0);
                                if (playlist != null) {
                                    playIntent.putExtra("com.belnorex.bible.king.james.extra.PLAYLIST_ID", playlist.id);
                                }
                                playIntent.putExtra("com.belnorex.bible.king.james.extra.PLAYLIST_MANAGER_PREFIX", Audio177977_PlaylistManager.getKeyPrefix());
                                if ((trackTitle != null) && !trackTitle.isEmpty()) {
                                    playIntent.putExtra("com.belnorex.bible.king.james.extra.TITLE", trackTitle);
                                }
                                /* The playlist load intent gets its own request code */
                                final Intent loadIntent = Audio177977_PlaylistManager.newLoadIntent(this, "Audio177977_playlist.json");
                                playIntent.putExtra("com.belnorex.bible.king.james.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
                                final PendingIntent playPendingIntent = PendingIntent.getService(this, startPlayerRequestCode, playIntent, 0);
                                // If no PendingIntent is obtained, an error toast is shown and no
                                // download starts.
                                if (playPendingIntent != null) {
                                    if (this.audioCacheService != null) {
                                        // A bound cache service receives the request directly.
                                        // Otherwise the same data goes in a DOWNLOAD intent with
                                        // AUTOPLAY true.
                                        this.audioCacheService.startDownload(audioItem.uri, false, true, playPendingIntent);
                                    } else {
                                        final Intent downloadIntent = new Intent("com.belnorex.bible.king.james.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                                        downloadIntent.putExtra("com.belnorex.bible.king.james.extra.FROM_URI", audioItem.uri);
                                        downloadIntent.putExtra("com.belnorex.bible.king.james.extra.AUTOPLAY", true);
                                        downloadIntent.putExtra("com.belnorex.bible.king.james.extra.AUTOPLAY_INTENT", playPendingIntent);
                                        this.startService(downloadIntent);
                                    }
                                    analyticsEventName();
                                    this.getString(R.string.Audio177977_activity_title);
                                    Analytics.trackEvent("Audio", "Play", "Audio177977");
                                    break;
                                } else {
                                    Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                                }
                            }
                        }
                        break;
                    }
                    default: {
                        return super.onContextItemSelected(item);
                    }
                }
            } else if (this.playlist != null) {
                final AudioItem audioItem = this.playlist.getItem(itemId);
                if (audioItem != null) {
                    this.pendingTrackInfoItem = audioItem;
                    this.showDialog(3);
                }
            }
            // Handled groups report true even when their checks led to no action.
            return true;
        }
        return super.onContextItemSelected(item);
    }

    @Override
    public void onClick(final View view) {
        if (view != null) {
            final int id = view.getId();
            if (id == R.id.play) {
                // Play works only with a bound service. Our playlist is handed over and the
                // playlist's current index (0 when there is no playlist) is played, so the track
                // highlighted by prev or next while idle is the one that starts.
                if (this.audioService != null) {
                    this.audioService.setPlaylist(this.playlist);
                    this.audioService.startIndex = 0;
                    final Intent intent = new Intent(this.audioService.getPlayAction(), null, this, audioService.getClass());
                    final Playlist playlist = this.playlist;
                    int currentTrack = 0;
                    if (playlist != null) {
                        currentTrack = playlist.getCurrentIndex();
                    }
                    intent.putExtra("com.belnorex.bible.king.james.extra.TRACK_INDEX", currentTrack);
                    intent.putExtra("com.belnorex.bible.king.james.extra.PLAYER_TYPE", 0);
                    this.startService(intent);
                    analyticsEventName();
                    this.getString(R.string.Audio177977_activity_title);
                    Analytics.trackEvent("Audio", "Play", "Audio177977");
                }
            } else if (id == R.id.pause) {
                // Pause and stop are sent as service action intents through startService,
                // whichever playlist the service holds.
                if (this.audioService != null) {
                    final Intent intent = new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass());
                    this.startService(intent);
                }
            } else if (id == R.id.stop) {
                if (this.audioService != null) {
                    final Intent intent = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
                    this.startService(intent);
                }
            } else if (id == R.id.prev) {
                // When the service holds this playlist it is asked to step back. Otherwise only
                // the local current index moves and the list is redrawn, without starting
                // playback.
                if (this.isPlayingPlaylist()) {
                    final Intent intent = new Intent(this.audioService.getPreviousAction(), null, this, this.audioService.getClass());
                    this.startService(intent);
                } else if (this.playlist != null) {
                    this.playlist.previous();
                    final RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.next) {
                // Next follows the same rule as previous, with MANUAL as the advance reason when
                // the step is local.
                if (this.isPlayingPlaylist()) {
                    final Intent intent = new Intent(this.audioService.getNextAction(), null, this, this.audioService.getClass());
                    this.startService(intent);
                } else if (this.playlist != null) {
                    this.playlist.next(AdvanceReason.MANUAL);
                    final RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.indicator_shuffle) {
                // The shuffle button toggles between SEQUENTIAL and SHUFFLE and shows a toast
                // naming the new state.
                if (this.resolveShuffleMode() == ShuffleMode.SEQUENTIAL) {
                    this.setShuffleMode(ShuffleMode.SHUFFLE, this.getString(R.string.audio_shuffle_is_on));
                } else {
                    this.setShuffleMode(ShuffleMode.SEQUENTIAL, this.getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                // The repeat button cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a
                // toast at each step.
                switch (this.resolveRepeatMode()) {
                    case OFF: {
                        this.setRepeatMode(RepeatMode.ONE_TRACK, this.getString(R.string.repeating_current_song));
                        break;
                    }
                    case ONE_TRACK: {
                        this.setRepeatMode(RepeatMode.ALL_TRACKS, this.getString(R.string.repeating_all_songs));
                        break;
                    }
                    case ALL_TRACKS: {
                        this.setRepeatMode(RepeatMode.OFF, this.getString(R.string.repeat_is_off));
                        break;
                    }
                }
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(final Menu menu) {
        // Checks the submenu entry that matches the current resolved mode each time the menu is
        // shown, so the check marks follow changes made with the buttons.
        final MenuItem shuffleModeItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleModeItem != null) {
            final SubMenu shuffleSubMenu = shuffleModeItem.getSubMenu();
            if (shuffleSubMenu != null) {
                final MenuItem itemToCheck = shuffleSubMenu.findItem((this.resolveShuffleMode() == ShuffleMode.SEQUENTIAL) ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (itemToCheck != null) {
                    itemToCheck.setChecked(true);
                }
            }
        }
        final MenuItem repeatModeItem = menu.findItem(R.id.repeat_mode);
        if (repeatModeItem != null) {
            final SubMenu repeatSubMenu = repeatModeItem.getSubMenu();
            if (repeatSubMenu != null) {
                // repeat_mode_off is the starting value, so the item to check is always defined
                // before the switch.
                int itemId = R.id.repeat_mode_off;
                switch (this.resolveRepeatMode()) {
                    case OFF: {
                        itemId = R.id.repeat_mode_off;
                        break;
                    }
                    case ONE_TRACK: {
                        itemId = R.id.repeat_mode_single;
                        break;
                    }
                    case ALL_TRACKS: {
                        itemId = R.id.repeat_mode_all;
                        break;
                    }
                }
                final MenuItem item = repeatSubMenu.findItem(itemId);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * The saved preference wins. savedShuffleMode returns null only when getAudioPreferences
     * returns null, and only then are the playlist's mode, the service's mode and finally
     * SEQUENTIAL consulted, in that order.
     */
    private ShuffleMode resolveShuffleMode() {
        ShuffleMode mode = this.savedShuffleMode();
        if (mode == null) {
            if (this.playlist != null) {
                mode = this.playlist.shuffleMode;
            } else if (this.audioService != null) {
                mode = this.audioService.getShuffleMode();
            } else {
                mode = ShuffleMode.SEQUENTIAL;
            }
        }
        return mode;
    }

    /**
     * Same order as resolveShuffleMode: preference, then playlist, then service, then OFF.
     */
    private RepeatMode resolveRepeatMode() {
        RepeatMode mode = this.savedRepeatMode();
        if (mode == null) {
            if (this.playlist != null) {
                mode = this.playlist.repeatMode;
            } else if (this.audioService != null) {
                mode = this.audioService.getRepeatMode();
            } else {
                mode = RepeatMode.OFF;
            }
        }
        return mode;
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * The mode is stored as the enum name under REPEAT_MODE and defaults to OFF. Enum.valueOf
     * throws IllegalArgumentException for a stored name that is not a constant.
     */
    private RepeatMode savedRepeatMode() {
        RepeatMode repeatMode = null;
        final SharedPreferences settings = this.getAudioPreferences();
        if (settings != null) {
            repeatMode = RepeatMode.valueOf(settings.getString("REPEAT_MODE", RepeatMode.OFF.name()));
        }
        return repeatMode;
    }

    /**
     * The shuffle mode is stored under the key PLAYLIST_MODE and defaults to SEQUENTIAL.
     */
    private ShuffleMode savedShuffleMode() {
        ShuffleMode shuffleMode = null;
        final SharedPreferences settings = this.getAudioPreferences();
        if (settings != null) {
            shuffleMode = ShuffleMode.valueOf(settings.getString("PLAYLIST_MODE", ShuffleMode.SEQUENTIAL.name()));
        }
        return shuffleMode;
    }

    /**
     * SHUFFLE gets the main tint and keeps the current drawable. Every other mode resets the
     * shuffle icon and takes the secondary tint.
     */
    private void updateShuffleIndicator(final ShuffleMode shuffleMode) {
        final ImageButton indicator = (ImageButton) this.findViewById(R.id.indicator_shuffle);
        if (indicator != null) {
            switch (shuffleMode) {
                case SHUFFLE: {
                    indicator.setColorFilter(this.shuffleOnColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                case SEQUENTIAL: {
                    indicator.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    indicator.setColorFilter(this.repeatOnColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                default: {
                    indicator.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    indicator.setColorFilter(this.repeatOnColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
            }
        }
    }

    /**
     * ONE_TRACK shows the repeat-one icon; ALL_TRACKS and OFF show the plain repeat icon.
     * setColorFilter replaces any earlier filter, so for ALL_TRACKS the tint that remains is
     * shuffleOnColor, the same "on" tint ONE_TRACK uses, while OFF uses the secondary tint.
     */
    private void updateRepeatIndicator(final RepeatMode repeatMode) {
        final ImageView indicator = (ImageView) this.findViewById(R.id.indicator_repeat);
        if (indicator != null) {
            switch (repeatMode) {
                case ONE_TRACK: {
                    indicator.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    indicator.setColorFilter(this.shuffleOnColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                case ALL_TRACKS: {
                    indicator.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    indicator.setColorFilter(this.shuffleOnColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                case OFF: {
                    indicator.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(this.repeatOnColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                default: {
                    indicator.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(this.repeatOnColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
            }
        }
    }

    /**
     * The mode is written to the service and to the playlist, the indicator is updated, and the
     * preference is saved with a synchronous commit. A toast appears only for a non-empty message,
     * so the menu path, which passes null, stays silent.
     */
    private void setRepeatMode(final RepeatMode repeatMode, final String msg) {
        if (this.audioService != null) {
            this.audioService.setRepeatMode(repeatMode);
        }
        if (this.playlist != null) {
            this.playlist.repeatMode = repeatMode;
        }
        this.updateRepeatIndicator(repeatMode);
        final SharedPreferences settings = this.getAudioPreferences();
        if (settings != null) {
            final SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        if ((msg != null) && (msg.length() > 0)) {
            this.showToast(msg);
        }
    }

    /**
     * Our playlist is reshuffled every time SHUFFLE is chosen. The service's playlist is
     * reshuffled only when hasSameOrder reports that its order differs from ours, and always when
     * we have no playlist. Leaving SHUFFLE only changes the mode field on both.
     */
    private void setShuffleMode(final ShuffleMode shuffleMode, final String msg) {
        if (this.playlist != null) {
            this.playlist.shuffleMode = shuffleMode;
            if (shuffleMode == ShuffleMode.SHUFFLE) {
                this.playlist.shuffle();
            }
        }
        Playlist svPlaylist = null;
        if (this.audioService != null) {
            svPlaylist = this.audioService.getPlaylist();
        }
        if (svPlaylist != null) {
            boolean doShuffle = false;
            svPlaylist.shuffleMode = shuffleMode;
            if (shuffleMode == ShuffleMode.SHUFFLE) {
                doShuffle = ((this.playlist != null) ? (!svPlaylist.hasSameOrder(this.playlist)) : true);
                if (doShuffle) {
                    svPlaylist.shuffle();
                }
            }
        }
        this.updateShuffleIndicator(shuffleMode);
        final SharedPreferences settings = this.getAudioPreferences();
        if (settings != null) {
            final SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }
        if ((msg != null) && (msg.length() > 0)) {
            this.showToast(msg);
        }
    }

    /**
     * Despite the name, this is true whenever the bound service holds a playlist that
     * isSamePlaylist matches to ours, whether it is playing, paused or stopped.
     */
    private boolean isPlayingPlaylist() {
        return (this.audioService != null) && (this.playlist != null) && this.playlist.isSamePlaylist(this.audioService.getPlaylist());
    }

    /**
     * Returns true when no TelephonyManager is available, and false only for PHONE_TYPE_NONE. The
     * ringtone option and setAsSound's ringtone path use it.
     */
    private boolean hasTelephony() {
        boolean hasTelephony = true;
        final TelephonyManager tm = (TelephonyManager) this.getSystemService("phone");
        if (tm != null) {
            hasTelephony = (tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
        }
        return hasTelephony;
    }

    @Override
    public void onActivityResult(final int requestCode, final int resultCode, final Intent intent) {
        // Request code 50 is the write-settings screen opened by requestWriteSettingsPermission.
        // If the permission is now granted and a request is pending, the flow continues with the
        // storage step; otherwise the pending request is dropped.
        if (requestCode == 50) {
            if (this.canWriteSettings()) {
                if ((this.pendingRequestCode != -1) && (this.pendingRequestId != -1)) {
                    this.requestStoragePermissionAndSet(this.pendingRequestCode, this.pendingRequestId);
                }
            } else {
                this.pendingRequestCode = -1;
                this.pendingRequestId = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, intent);
    }

    /**
     * trackChanged really means "handled". When it stays false, super also sees the item.
     * repeat_mode_off and shuffle_mode_on set localMode and fall through into the next case, so
     * one body picks OFF or ALL_TRACKS, and SHUFFLE or SEQUENTIAL, from that flag. The shuffle
     * cases leave trackChanged false.
     */
    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        boolean trackChanged = false;
        boolean localMode = false;
        final int id = item.getItemId();
        switch (id) {
            case R.id.goto_current_track: {
                // This item only shows the no_current_track toast.
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                trackChanged = true;
                break;
            }
            case R.id.repeat_mode_off: {
                localMode = true;
            }
            case R.id.repeat_mode_all: {
                if (this.playlist != null) {
                    final RepeatMode repeatMode = localMode ? RepeatMode.OFF : RepeatMode.ALL_TRACKS;
                    this.setRepeatMode(repeatMode, null);
                    trackChanged = true;
                    break;
                }
                break;
            }
            case R.id.repeat_mode_single: {
                if (this.playlist != null) {
                    this.setRepeatMode(RepeatMode.ONE_TRACK, null);
                    trackChanged = true;
                    break;
                }
                break;
            }
            case R.id.shuffle_mode_on: {
                localMode = true;
            }
            case R.id.shuffle_mode_off: {
                final ShuffleMode shuffleMode = localMode ? ShuffleMode.SHUFFLE : ShuffleMode.SEQUENTIAL;
                this.setShuffleMode(shuffleMode, null);
                break;
            }
            case R.id.refresh: {
                // The scroll position is saved before the playlist is rebuilt, so populateList can
                // restore it once PLAYLIST_EXPANDED arrives.
                this.saveListPosition();
                this.expandPlaylist();
                analyticsEventName();
                this.getString(R.string.Audio177977_activity_title);
                Analytics.trackEvent("Audio", "Refresh", "Audio177977");
                Analytics.logEvent("Audio", "Refresh", null);
                trackChanged = true;
                break;
            }
            case R.id.share: {
                String text = "";
                // When the service has a track, its now-playing text is used, plus the uri for
                // remote items, even if the service holds another playlist. Otherwise our current
                // item is described. If the result is still empty, the AdGate title is the
                // fallback.
                if ((this.audioService != null) && this.audioService.hasTrack()) {
                    final String nowPlayingText = this.audioService.getNowPlayingText();
                    if ((nowPlayingText != null) && (nowPlayingText.length() > 0) && !nowPlayingText.equals(this.getString(R.string.no_track))) {
                        text = this.getString(R.string.listening_to, nowPlayingText);
                    }
                    final AudioItem audioItem = this.audioService.getCurrentItem();
                    if ((audioItem != null) && audioItem.isRemote()) {
                        if (text.length() > 0) {
                            text += " ";
                        }
                        text += audioItem.uri;
                    }
                } else if ((this.playlist != null) && (this.playlist.getCurrentIndex() != -1)) {
                    text = this.describeTrack(this.playlist.getCurrentItem());
                }
                if (text.length() == 0) {
                    text = this.getString(R.string.listening_to, AdGate.getTitle(this, this.savedIndex));
                }
                final Intent shareIntent = new Intent("android.intent.action.SEND");
                shareIntent.setType("text/plain");
                shareIntent.putExtra("android.intent.extra.TEXT", text);
                this.startActivity(shareIntent);
                trackChanged = true;
                break;
            }
            case R.id.stop: {
                // Stop is the last case, so it ends the switch without a break.
                if (this.audioService != null) {
                    final Intent stopIntent = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
                    this.startService(stopIntent);
                }
                trackChanged = true;
            }
        }
        return trackChanged || super.onOptionsItemSelected(item);
    }

    /**
     * The share item is shown as an action icon when showShareAction is set and removed otherwise.
     * The refresh item is kept only when refreshPending is set; if progress was requested before
     * the menu existed, it is shown now.
     */
    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        final MenuInflater inflater = this.getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        if (this.showShareAction) {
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
        if (this.refreshPending) {
            this.refreshMenuItem = menu.findItem(R.id.refresh);
            if (this.progressWhenReady) {
                this.showRefreshProgress();
            }
        } else {
            this.refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        // Finishes through the superclass's createOptionsMenu, which receives the same inflater.
        return super.createOptionsMenu(inflater, menu);
    }

    @Override
    public final void onItemClick(final int position) {
        // Negative positions, such as RecyclerView.NO_POSITION (-1), are ignored.
        if (position < 0) {
            return;
        }
        this.playTrack(position);
        analyticsEventName();
        this.getString(R.string.Audio177977_activity_title);
        Analytics.trackEvent("Audio", "Play", "Audio177977");
    }

    /**
     * The order matters: the controls stub is inflated before the buttons are looked up, the
     * recycler and its layout manager exist before populateList can run, and saved state is
     * restored before deciding how to obtain the playlist.
     */
    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
        this.setActivityTitle(R.string.Audio177977_activity_title);
        boolean showTrackInfo = false;
        final ViewStub playerControls = (ViewStub) this.findViewById(R.id.music_controls);
        if (playerControls != null) {
            playerControls.setLayoutResource(R.layout.music_controls);
            // An inflated id of -1 (View.NO_ID) lets the inflated view keep the id from its own
            // layout.
            playerControls.setInflatedId(-1);
            final View inflated = playerControls.inflate();
            if (inflated == null) {
                playerControls.setVisibility(View.GONE);
            }
        }
        if (this.playButton == null) {
            this.playButton = (ImageButton) this.findViewById(R.id.play);
        }
        if (this.playButton != null) {
            this.playButton.setOnClickListener(this);
        }
        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton) this.findViewById(R.id.pause);
        }
        if (this.pauseButton != null) {
            this.pauseButton.setOnClickListener(this);
        }
        final ImageButton prevButton = (ImageButton) this.findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }
        final ImageButton nextButton = (ImageButton) this.findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }
        final ImageButton shuffleButton = (ImageButton) this.findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }
        final ImageButton repeatButton = (ImageButton) this.findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }
        (this.recyclerView = (RecyclerView) this.findViewById(R.id.recycler)).setHasFixedSize(true);
        this.layoutManager = new LinearLayoutManager(this);
        this.recyclerView.setLayoutManager(this.layoutManager);
        // Restores the track-info, title and refresh state under the same keys that
        // onSaveInstanceState writes.
        if (savedInstanceState != null) {
            this.showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            this.lastBadHtml = savedInstanceState.getString("LastBad7Html");
            this.pendingTrackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            // True when a lookup was pending at save time. It makes the playlist load below run
            // without a maximum age.
            showTrackInfo = (showTrackInfo || (this.pendingTrackInfoItem != null));
            this.trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            this.trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            this.trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            this.trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            this.trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            this.trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            this.trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            this.currentTrackTitle = savedInstanceState.getString("StatusText");
            if (this.currentTrackTitle != null) {
                this.setTrackTitle(this.currentTrackTitle);
            }
            this.progressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            this.refreshPending = savedInstanceState.getBoolean("NeedRefreshAction");
            this.playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        final Intent intent = this.getIntent();
        // The auto-play extra is read only on a fresh start, so recreation after rotation does not
        // start playback again.
        if ((intent != null) && (savedInstanceState == null)) {
            this.autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        this.autoPlayPending = false;
        // While the manager is already loading or expanding, no second request is started; its
        // broadcast will deliver the playlist to PlaylistManagerReceiver. On a fresh start
        // expandability is still computed so that the refresh item appears, and progress is shown
        // if an expansion is under way.
        if (Audio177977_PlaylistManager.isLoadingOrExpanding(this)) {
            if (savedInstanceState == null) {
                this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio177977_track_types, R.array.Audio177977_track_files);
                this.refreshPending = this.playlistExpandable;
            }
            if (Audio177977_PlaylistManager.isExpanding(this)) {
                this.showRefreshProgress();
            }
        } else {
            this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio177977_track_types, R.array.Audio177977_track_files);
            if (this.playlistExpandable) {
                this.refreshPending = true;
                // By default the saved playlist file may be at most 86400000 ms (24 hours) old.
                long ttlMillis = 86400000L;
                /* Track info shown or pending: load without a maximum age. */
                if (this.showingTrackInfo || showTrackInfo) {
                    ttlMillis = 0L;
                }
                /* Load the playlist. If necessary, expand it. */
                this.loadPlaylist(ttlMillis);
            } else {
                // A playlist that is not expandable is built synchronously from the resource
                // arrays, using the resolved modes, and shown at once, without the manager
                // service.
                final PlaylistExpander expander = new PlaylistExpander(this);
                // The same id literal that expandPlaylist uses.
                expander.id = "Audio177977" + "/" + "playlist_105";
                final PlaylistExpander tracks = expander.addTracks(this, R.array.Audio177977_track_files, R.array.Audio177977_track_titles, R.array.Audio177977_track_descriptions, R.array.Audio177977_track_types);
                tracks.expandMode = ExpandMode.AUTOMATIC;
                tracks.shuffleMode = this.resolveShuffleMode();
                tracks.repeatMode = this.resolveRepeatMode();
                tracks.ownerClass = this.getClass().getName();
                this.playlist = tracks.build();
                this.populateList();
            }
        }
        // Stream 3 is AudioManager.STREAM_MUSIC, so the hardware volume keys adjust media volume
        // while this activity is in front.
        this.setVolumeControlStream(3);
        AdManager.loadContentAd(this, (LinearLayout) this.findViewById(R.id.contentAdLayout));
        final Display display = ((WindowManager) this.getSystemService("window")).getDefaultDisplay();
        if (display != null) {
            this.rotation = display.getRotation();
        }
        // -1 makes the control tints come from the toolbar theme.
        this.applyThemeColors(-1);
    }

    @Override
    public void onDestroy() {
        // A pending lookup is cancelled so its callback does not run against a destroyed activity.
        if (this.trackInfoTask != null) {
            this.trackInfoTask.cancel(true);
            this.trackInfoTask = null;
        }
        this.pendingTrackInfoItem = null;
        this.audioService = null;
        super.onDestroy();
    }

    /**
     * Runs each time a managed dialog is shown. Case 2 fills the info view from the trackInfo*
     * fields, hiding the heading, line and text of each empty field. Case 3 starts the lookup:
     * live streams go through MetadataLoader, assets through AssetInfoTask on an
     * AssetFileDescriptor, and other items through StreamInfoTask.
     */
    @Override
    protected void onPrepareDialog(final int id, final Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case 2: {
                final View view = this.trackInfoView;
                // The view is filled only while showingTrackInfo is set and after onCreateDialog
                // has inflated trackInfoView.
                if (this.showingTrackInfo && (view != null)) {
                    final TextView text = (TextView) view.findViewById(R.id.title_text);
                    if (text != null) {
                        String title;
                        // A missing or empty title is replaced with the track_has_no_title string.
                        if ((this.trackInfoTitle == null) || (this.trackInfoTitle.length() <= 0)) {
                            title = this.getString(R.string.track_has_no_title);
                        } else {
                            title = this.trackInfoTitle;
                        }
                        text.setText((CharSequence) title);
                    }
                    final View artistHeadingView = view.findViewById(R.id.artist_heading);
                    final View artistLineView = view.findViewById(R.id.artist_line);
                    final TextView artistTextView = (TextView) view.findViewById(R.id.artist_text);
                    if ((this.trackInfoArtist != null) && (this.trackInfoArtist.length() > 0)) {
                        if (artistHeadingView != null) {
                            artistHeadingView.setVisibility(View.VISIBLE);
                        }
                        if (artistLineView != null) {
                            artistLineView.setVisibility(View.VISIBLE);
                        }
                        if (artistTextView != null) {
                            artistTextView.setText((CharSequence) this.trackInfoArtist);
                            artistTextView.setVisibility(View.VISIBLE);
                        }
                    } else {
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
                    final View albumHeadingView = view.findViewById(R.id.album_heading);
                    final View albumLineView = view.findViewById(R.id.album_line);
                    final TextView albumTextView = (TextView) view.findViewById(R.id.album_text);
                    if ((this.trackInfoAlbum != null) && (this.trackInfoAlbum.length() > 0)) {
                        if (albumHeadingView != null) {
                            albumHeadingView.setVisibility(View.VISIBLE);
                        }
                        if (albumLineView != null) {
                            albumLineView.setVisibility(View.VISIBLE);
                        }
                        if (albumTextView != null) {
                            albumTextView.setText((CharSequence) this.trackInfoAlbum);
                            albumTextView.setVisibility(View.VISIBLE);
                        }
                    } else {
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
                    final View yearHeadingView = view.findViewById(R.id.year_heading);
                    final View yearLineView = view.findViewById(R.id.year_line);
                    final TextView yearTextView = (TextView) view.findViewById(R.id.year_text);
                    if ((this.trackInfoYear != null) && (this.trackInfoYear.length() > 0)) {
                        if (yearHeadingView != null) {
                            yearHeadingView.setVisibility(View.VISIBLE);
                        }
                        if (yearLineView != null) {
                            yearLineView.setVisibility(View.VISIBLE);
                        }
                        if (yearTextView != null) {
                            yearTextView.setText((CharSequence) this.trackInfoYear);
                            yearTextView.setVisibility(View.VISIBLE);
                        }
                    } else {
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
                    final View shoutcastHeadingView = view.findViewById(R.id.shoutcast_heading);
                    final View shoutcastLineView = view.findViewById(R.id.shoutcast_line);
                    final TextView shoutcastTextView = (TextView) view.findViewById(R.id.shoutcast_text);
                    if ((this.trackInfoShoutcast != null) && (this.trackInfoShoutcast.length() > 0)) {
                        if (shoutcastHeadingView != null) {
                            shoutcastHeadingView.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastLineView != null) {
                            shoutcastLineView.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastTextView != null) {
                            shoutcastTextView.setText((CharSequence) this.trackInfoShoutcast);
                            shoutcastTextView.setVisibility(View.VISIBLE);
                        }
                    } else {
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
                    final View descriptionHeadingView = view.findViewById(R.id.description_heading);
                    final View descriptionLineView = view.findViewById(R.id.description_line);
                    final TextView descriptionTextView = (TextView) view.findViewById(R.id.description_text);
                    if ((this.trackInfoDescription != null) && (this.trackInfoDescription.length() > 0)) {
                        if (descriptionHeadingView != null) {
                            descriptionHeadingView.setVisibility(View.VISIBLE);
                        }
                        if (descriptionLineView != null) {
                            descriptionLineView.setVisibility(View.VISIBLE);
                        }
                        if (descriptionTextView != null) {
                            descriptionTextView.setText((CharSequence) this.trackInfoDescription);
                            descriptionTextView.setVisibility(View.VISIBLE);
                            final ScrollView scrollView = (ScrollView) view.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                // The scroll is posted so it runs after the new text is laid out;
                                // scrolling right away could be clamped to the old content height.
                                scrollView.post((Runnable) new Runnable() {
                                    @Override
                                    public void run() {
                                        scrollView.scrollTo(0, Audio177977.this.trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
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
                    break;
                }
                break;
            }
            case 3: {
                final AudioItem audioItem = Audio177977.this.pendingTrackInfoItem;
                if (audioItem != null) {
                    if (audioItem.type.isLiveStream()) {
                        // If the stream uri equals lastBadHtml, the fetch is skipped and empty
                        // metadata is shown straight away.
                        if (this.isNewBadHtml(audioItem.uri)) {
                            Audio177977.this.pendingTrackInfoItem = audioItem;
                            final MetadataLoader.ResultListener callback = new Audio177977$16(this, audioItem);
                            Audio177977.this.trackInfoTask = new MetadataLoader(callback);
                            ((MetadataLoader) Audio177977.this.trackInfoTask).execute(new String[]{audioItem.uri});
                        } else {
                            showTrackInfo(audioItem, TrackMetadata2.empty());
                        }
                    } else {
                        Audio177977.this.pendingTrackInfoItem = audioItem;
                        final MetadataCallback callback = new Audio177977$17(this, audioItem);
                        if (audioItem.isAsset()) {
                            Audio177977.this.trackInfoTask = new AssetInfoTask(callback);
                            try {
                                final String assetPath = audioItem.uri;
                                String fullAssetPath = null;
                                // The asset path gets the playlist folder as a prefix when the
                                // folder is set. For example, folder "audio" and uri "intro.mp3"
                                // open "audio/intro.mp3".
                                if ((Audio177977.this.playlist != null) && (Audio177977.this.playlist.folder != null) && !"".equals(Audio177977.this.playlist.folder)) {
                                    fullAssetPath = Audio177977.this.playlist.folder + "/" + assetPath;
                                } else {
                                    fullAssetPath = assetPath;
                                }
                                // openFd throws IOException when the asset cannot be opened as a
                                // file descriptor. The catch block clears the task and the pending
                                // item and posts the failure handling to the UI thread.
                                final AssetFileDescriptor fd = Audio177977.this.getAssets().openFd(fullAssetPath);
                                ((AssetInfoTask) Audio177977.this.trackInfoTask).execute(new AssetFileDescriptor[]{fd});
                            } catch (IOException e) {
                                e.printStackTrace();
                                Audio177977.this.trackInfoTask = null;
                                Audio177977.this.pendingTrackInfoItem = null;
                                if (Audio177977.this.handler != null) {
                                    Audio177977.this.handler.post(new Audio177977$18(this, audioItem));
                                }
                            }
                        } else {
                            Audio177977.this.trackInfoTask = new StreamInfoTask(callback);
                            ((StreamInfoTask) Audio177977.this.trackInfoTask).execute(new String[]{audioItem.uri});
                        }
                    }
                } else {
                    // With no item to look up, the failure is posted to the handler and logged as
                    // an analytics event.
                    if (Audio177977.this.handler != null) {
                        Audio177977.this.handler.post(new Audio177977$19(this));
                    }
                    Analytics.logEvent("Audio", "Show Track Info", "Error (AudioItem null)");
                    break;
                }
                break;
            }
        }
    }

    /**
     * The Activity creates each managed dialog once and reuses it until removeDialog is called for
     * its id. Dialog 2 inflates the info layout into trackInfoView, which onPrepareDialog fills,
     * and both OK and cancel clear showingTrackInfo.
     */
    @Override
    protected Dialog onCreateDialog(final int id) {
        Dialog dialog = null;
        switch (id) {
            case 2: {
                final LayoutInflater inflater = LayoutInflater.from(this);
                this.trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                final android.support.v7.app.AlertDialog.Builder trackInfoBuilder = new android.support.v7.app.AlertDialog.Builder(this).setTitle(R.string.track_info_dialog_title).setView(this.trackInfoView);
                trackInfoBuilder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(
                            final DialogInterface dialog,
                            final int which) {
                        Audio177977.this.showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(final DialogInterface dialog) {
                        Audio177977.this.showingTrackInfo = false;
                    }
                });
                dialog = trackInfoBuilder.create();
                break;
            }
            case 3: {
                dialog = new ProgressDialog(this);
                final ProgressDialog progress = (ProgressDialog) dialog;
                progress.setMessage((CharSequence) this.getString(R.string.getting_track_info));
                progress.setIndeterminate(true);
                // Cancelling the progress dialog stops the lookup and clears its state.
                // removeDialog(3) makes the next request build a fresh dialog.
                progress.setOnCancelListener((DialogInterface.OnCancelListener) new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(final DialogInterface dialog) {
                        if (Audio177977.this.trackInfoTask != null) {
                            Audio177977.this.trackInfoTask.cancel(true);
                            Audio177977.this.trackInfoTask = null;
                            Audio177977.this.pendingTrackInfoItem = null;
                            removeDialog(3);
                        }
                    }
                });
                break;
            }
            default: {
                dialog = super.onCreateDialog(id);
                break;
            }
        }
        return dialog;
    }

    private SharedPreferences getAudioPreferences() {
        // The preferences file name is fixed here rather than derived from the activity, so other
        // code opening the same name shares the shuffle and repeat modes.
        return this.getSharedPreferences("com.belnorex.bible.king.james.AudioActivity", Context.MODE_PRIVATE);
    }

    @Override
    public void onPause() {
        super.onPause();
        // The list position is saved on every pause, so it survives the activity being stopped or
        // destroyed.
        this.saveListPosition();
        this.retainingInstance = false;
    }

    private static String analyticsEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    @Override
    protected void onRestoreInstanceState(final Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * The request codes are the pending types 1–3 passed by requestStoragePermissionAndSet. They
     * map to sound codes 1, 2 and 4, so an alarm request (3) becomes 4, and the code is set only
     * when the first result is PERMISSION_GRANTED. The pending request is cleared afterwards in
     * every case, including unknown codes.
     */
    @Override
    public void onRequestPermissionsResult(final int requestCode, final String[] permissions, final int[] grantResults) {
        switch (requestCode) {
            case 1: {
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    this.setAsSound(this.pendingRequestId, 1);
                    break;
                }
                break;
            }
            case 2: {
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    this.setAsSound(this.pendingRequestId, 2);
                    break;
                }
                break;
            }
            case 3: {
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    this.setAsSound(this.pendingRequestId, 4);
                    break;
                }
                break;
            }
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
        }
        this.pendingRequestCode = -1;
        this.pendingRequestId = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // An expandable playlist is resynced from the manager's stored status: EXPANDED re-expands
        // it and SAVED reloads the file with the 24-hour maximum age. Any other status leaves the
        // current playlist in place.
        if (this.playlistExpandable) {
            AdManager.refresh();
            final PlaylistStatus status = Audio177977_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                this.expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                this.loadPlaylist(86400000L);
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // The flag is set when the activity is being recreated for a configuration change, and
        // onPause clears it.
        this.retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(final Bundle outState) {
        super.onSaveInstanceState(outState);
        // The pending item is saved only when a lookup is running; onCreate's check for a non-null
        // value depends on that.
        if (this.pendingTrackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", this.pendingTrackInfoItem);
        }
        outState.putString("LastBad7Html", this.lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
        if (this.showingTrackInfo) {
            final View view = this.trackInfoView;
            if (view != null) {
                final View scrollView = view.findViewById(R.id.scrollview);
                if (scrollView != null) {
                    // The info dialog's scroll position is read at save time, so onPrepareDialog
                    // can scroll back to it after recreation.
                    this.trackInfoScrollY = scrollView.getScrollY();
                    outState.putInt("TrackInfoScrollY", this.trackInfoScrollY);
                }
            }
        }
        outState.putString("TrackInfoTitle", this.trackInfoTitle);
        outState.putString("TrackInfoAlbum", this.trackInfoAlbum);
        outState.putString("TrackInfoArtist", this.trackInfoArtist);
        outState.putString("TrackInfoYear", this.trackInfoYear);
        outState.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
        outState.putString("TrackInfoDescription", this.trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", this.progressWhenReady);
        outState.putBoolean("NeedRefreshAction", this.refreshPending);
        outState.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
        outState.putString("StatusText", this.currentTrackTitle);
    }

    /**
     * Binds the audio service with a START action intent. bindRequested prevents a second bind
     * while the first is still connecting. It also binds the cache service and registers the three
     * receivers through LocalBroadcastManager, which delivers only broadcasts sent within this
     * process. The controls are refreshed last.
     */
    @Override
    public void onStart() {
        super.onStart();
        this.playerType = PodcastPreferences.getPlayerType(this);
        if (!this.serviceBound && !this.bindRequested) {
            this.bindRequested = true;
            final Intent startIntent = new Intent("com.belnorex.bible.king.james.audio.action.START", null, this, AudioService.class);
            startIntent.putExtra("com.belnorex.bible.king.james.extra.PLAYER_TYPE", 0);
            // BIND_AUTO_CREATE creates the service if it is not running yet, and the connection's
            // onServiceConnected then runs the playlist reconcile.
            this.bindService(startIntent, this.audioServiceConnection, Context.BIND_AUTO_CREATE);
        }
        if (!this.cacheBound) {
            this.bindService(new Intent(this, AudioCacheService.class), this.cacheServiceConnection, Context.BIND_AUTO_CREATE);
        }
        if (this.audioServiceReceiver == null) {
            final IntentFilter filter = new IntentFilter("com.belnorex.bible.king.james.broadcast.STATE_CHANGED");
            filter.addAction("com.belnorex.bible.king.james.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.belnorex.bible.king.james.broadcast.POSITION_CHANGED");
            filter.addAction("com.belnorex.bible.king.james.broadcast.TRACK_CHANGED");
            filter.addAction("com.belnorex.bible.king.james.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            this.audioServiceReceiver = new AudioServiceReceiver();
            if (this.audioServiceReceiver != null) {
                this.broadcastManager.registerReceiver((BroadcastReceiver) this.audioServiceReceiver, filter);
            }
        }
        if (this.setRingtoneReceiver == null) {
            final IntentFilter filter = new IntentFilter("com.belnorex.bible.king.james.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.belnorex.bible.king.james.SetRingtoneService.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            this.setRingtoneReceiver = new SetRingtoneReceiver();
            if (this.setRingtoneReceiver != null) {
                this.broadcastManager.registerReceiver(this.setRingtoneReceiver, filter);
            }
        }
        if (this.playlistManagerReceiver == null) {
            final IntentFilter filter = new IntentFilter("com.belnorex.bible.king.james.Audio177977.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.belnorex.bible.king.james.Audio177977.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.belnorex.bible.king.james.Audio177977.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.belnorex.bible.king.james.Audio177977.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.belnorex.bible.king.james.Audio177977.PlaylistManager.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            this.playlistManagerReceiver = new PlaylistManagerReceiver();
            if (this.playlistManagerReceiver != null) {
                this.broadcastManager.registerReceiver((BroadcastReceiver) this.playlistManagerReceiver, filter);
            }
        }
        this.updateControls();
    }

    @Override
    public void onStop() {
        super.onStop();
        // An expandable playlist is saved only when the manager is not already saving or
        // expanding, so two writes of the same file are not started.
        if (this.playlistExpandable && !Audio177977_PlaylistManager.isSavingOrExpanding(this)) {
            this.savePlaylist();
        }
        if (this.cacheTask != null) {
            this.cacheTask.cancel(true);
            this.cacheTask = null;
        }
        // unbindService is called once per bind, then both flags are cleared so that the next
        // onStart binds again.
        if (this.serviceBound || this.bindRequested) {
            this.unbindService(this.audioServiceConnection);
            this.serviceBound = false;
            this.bindRequested = false;
        }
        if (this.cacheBound) {
            this.unbindService(this.cacheServiceConnection);
            this.cacheBound = false;
        }
        if (this.audioServiceReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.audioServiceReceiver);
            this.audioServiceReceiver = null;
        }
        if (this.setRingtoneReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.setRingtoneReceiver);
            this.setRingtoneReceiver = null;
        }
        if (this.playlistManagerReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.playlistManagerReceiver);
            this.playlistManagerReceiver = null;
        }
        // The cached views are dropped so that later lookups find the current views again after
        // the activity restarts.
        this.trackTitleView = null;
        this.seekBar = null;
        this.hideRefreshProgress();
        // onServiceConnected starts the blink again after the next bind if still paused.
        this.stopBlinking();
    }

    /**
     * Each entry uses the list position as its item id and the action as its group id, which
     * onContextItemSelected decodes. The track-info entry (group 6) is added only when the item
     * exists, and the ringtone entry only on devices with telephony.
     */
    @Override
    public final void onCreateItemContextMenu(final ContextMenu menu, final int position) {
        if ((this.playlist != null) && this.playlist.isValidIndex(position)) {
            final AudioItem audioItem = this.playlist.getItem(position);
            if (audioItem != null) {
                menu.setHeaderTitle((CharSequence) audioItem.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (this.ringtoneEnabled && this.hasTelephony()) {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (this.notificationEnabled) {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (this.alarmEnabled) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (this.shareEnabled) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * The request is recorded first because the permission result arrives later in
     * onRequestPermissionsResult. That result comes with the type as its request code, and a
     * confirm dialog comes first when a rationale should be shown. If the permission is already
     * granted, the type is mapped straight away (1→1, 2→2, 3→4), the sound is set and the pending
     * request is cleared.
     */
    private void requestStoragePermissionAndSet(final int type, final int position) {
        this.pendingRequestCode = type;
        this.pendingRequestId = position;
        if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                this.showConfirmDialog(this.getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(final DialogInterface dialog, final int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE: {
                                // pendingRequestCode, which holds the type, is the request code,
                                // so the result handler can tell ringtone, notification and alarm
                                // apart.
                                ActivityCompat.requestPermissions(Audio177977.this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, Audio177977.this.pendingRequestCode);
                                break;
                            }
                            case DialogInterface.BUTTON_NEGATIVE: {
                                Audio177977.this.pendingRequestCode = -1;
                                Audio177977.this.pendingRequestId = -1;
                                break;
                            }
                            default: {
                                Audio177977.this.pendingRequestCode = -1;
                                Audio177977.this.pendingRequestId = -1;
                                break;
                            }
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(final DialogInterface dialog) {
                        Audio177977.this.pendingRequestCode = -1;
                        Audio177977.this.pendingRequestId = -1;
                    }
                });
            } else {
                ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, type);
            }
        } else {
            int setType = 0;
            switch (type) {
                case 1: {
                    setType = 1;
                    break;
                }
                case 2: {
                    setType = 2;
                    break;
                }
                case 3: {
                    setType = 4;
                    break;
                }
            }
            if (setType != 0) {
                this.setAsSound(position, setType);
            }
            this.pendingRequestCode = -1;
            this.pendingRequestId = -1;
        }
    }

    /**
     * Records the pending request and asks for confirmation. OK opens the system write-settings
     * screen for this package with request code 50, and the request stays pending until
     * onActivityResult. Cancel or dismissal clears it.
     */
    private void requestWriteSettingsPermission(final int type, final int position) {
        this.pendingRequestCode = type;
        this.pendingRequestId = position;
        this.showConfirmDialog(this.getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(final DialogInterface dialog, final int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE: {
                        final Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                        // The package URI names this application's package, so the settings screen
                        // opens for this app.
                        intent.setData(Uri.parse("package:com.belnorex.bible.king.james"));
                        Audio177977.this.startActivityForResult(intent, 50);
                        break;
                    }
                    case DialogInterface.BUTTON_NEGATIVE: {
                        Audio177977.this.pendingRequestCode = -1;
                        Audio177977.this.pendingRequestId = -1;
                        break;
                    }
                    default: {
                        Audio177977.this.pendingRequestCode = -1;
                        Audio177977.this.pendingRequestId = -1;
                        break;
                    }
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(final DialogInterface dialog) {
                Audio177977.this.pendingRequestCode = -1;
                Audio177977.this.pendingRequestId = -1;
            }
        });
    }

    /**
     * Each check produces its own toast: external storage must be mounted, a playlist must exist,
     * the index must be valid, and the item must not be a live stream; ringtone code 1 also needs
     * telephony. SetRingtoneService receives the item, the playlist folder and the sound code, and
     * reports back through the RINGTONE_SET and ERROR broadcasts.
     */
    private void setAsSound(final int itemNumber, final int ringToneCode) {
        if (isExternalStorageMounted()) {
            if (this.playlist != null) {
                AudioItem audioItem = null;
                if (this.playlist.isValidIndex(itemNumber)) {
                    audioItem = this.playlist.getItem(itemNumber);
                }
                if (audioItem != null) {
                    if (!audioItem.type.isLiveStream()) {
                        if (this.hasTelephony() || (ringToneCode != 1)) {
                            final Intent intent = new Intent(this, SetRingtoneService.class);
                            intent.putExtra("com.belnorex.bible.king.james.SetRingtoneService.AUDIO_ITEM", audioItem);
                            intent.putExtra("com.belnorex.bible.king.james.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
                            intent.putExtra("com.belnorex.bible.king.james.SetRingtoneService.RINGTONE_TYPE", ringToneCode);
                            this.startService(intent);
                        } else {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, this.getString(R.string.unable_to_set_live_stream, this.soundTypeName(ringToneCode)), Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, this.getString(R.string.unable_to_set_no_external_storage, this.soundTypeName(ringToneCode)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Only codes 1, 2 and 4 are valid. Any other value throws IllegalArgumentException, so callers
     * must pass mapped sound codes rather than the request types 1–3.
     */
    private String soundTypeName(final int sound) {
        int titleId = 0;
        switch (sound) {
            case 1: {
                titleId = R.string.ringtone;
                break;
            }
            case 2: {
                titleId = R.string.notification_sound;
                break;
            }
            case 4: {
                titleId = R.string.alarm_sound;
                break;
            }
            default: {
                throw new IllegalArgumentException("Invalid type: " + sound);
            }
        }
        return this.getString(titleId);
    }

    /**
     * Asks the manager to load the playlist JSON file if it is no older than maxAgeMillis. The
     * result comes back as PLAYLIST_LOADED, or as PLAYLIST_NOT_LOADED, which makes the receiver
     * call expandPlaylist.
     */
    private void loadPlaylist(final long maxAgeMillis) {
        final Intent intent = new Intent("com.belnorex.bible.king.james.Audio177977.PlaylistManager.action.LOAD", null, this, Audio177977_PlaylistManager.class);
        intent.putExtra("com.belnorex.bible.king.james.PlaylistManager.extra.FILENAME", "Audio177977_playlist.json");
        intent.putExtra("com.belnorex.bible.king.james.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        this.startService(intent);
    }

    /**
     * Builds a playlist shell with the same id and the resolved modes and sets it as the manager's
     * current playlist before the service starts. The intent passes the resource ids of the track
     * arrays and asks for a save afterwards. Refresh progress shows until PLAYLIST_EXPANDED or an
     * ERROR_EXPANDING status arrives.
     */
    private void expandPlaylist() {
        final Intent intent = new Intent("com.belnorex.bible.king.james.Audio177977.PlaylistManager.action.EXPAND", null, this.getApplicationContext(), Audio177977_PlaylistManager.class);
        final PlaylistExpander expander = new PlaylistExpander(this);
        expander.id = "Audio177977" + "/" + "playlist_105";
        expander.expandMode = ExpandMode.AUTOMATIC;
        expander.shuffleMode = this.resolveShuffleMode();
        expander.repeatMode = this.resolveRepeatMode();
        expander.ownerClass = this.getClass().getName();
        final Playlist expandedPlaylist = expander.build();
        Audio177977_PlaylistManager.setCurrentPlaylist(expandedPlaylist);
        intent.putExtra("com.belnorex.bible.king.james.PlaylistManager.extra.FILES_RES_ID", R.array.Audio177977_track_files);
        intent.putExtra("com.belnorex.bible.king.james.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio177977_track_titles);
        intent.putExtra("com.belnorex.bible.king.james.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio177977_track_descriptions);
        intent.putExtra("com.belnorex.bible.king.james.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio177977_track_types);
        intent.putExtra("com.belnorex.bible.king.james.PlaylistManager.extra.FILENAME", "Audio177977_playlist.json");
        intent.putExtra("com.belnorex.bible.king.james.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        this.startService(intent);
        this.showRefreshProgress();
    }

    private void savePlaylist() {
        final Intent intent = new Intent("com.belnorex.bible.king.james.Audio177977.PlaylistManager.action.SAVE", null, this, Audio177977_PlaylistManager.class);
        intent.putExtra("com.belnorex.bible.king.james.PlaylistManager.extra.FILENAME", "Audio177977_playlist.json");
        // The playlist is handed over through setCurrentPlaylist, not the intent, so that call
        // must happen before startService.
        Audio177977_PlaylistManager.setCurrentPlaylist(this.playlist);
        this.startService(intent);
    }

    /**
     * The adapter is created on the first call and given the new playlist afterwards, then the
     * saved scroll position is restored. With both a playlist and a service, a pending auto-play
     * starts only if the service is stopped, or paused on a different playlist, so playback
     * already running is not interrupted. The flags are cleared either way.
     */
    private void populateList() {
        if (this.recyclerView == null) {
            return;
        }
        RecyclerView.Adapter rvAdapter = this.recyclerView.getAdapter();
        if (rvAdapter == null) {
            rvAdapter = new AudioListAdapter(this, this, this, this.playlist, R.layout.audio_list_row_audio177977);
            this.recyclerView.setAdapter(rvAdapter);
        } else {
            final AudioListAdapter adapter = (AudioListAdapter) rvAdapter;
            if (adapter != null) {
                adapter.setPlaylist(this.playlist);
            }
        }
        this.restoreListPosition();
        if ((this.playlist != null) && (this.audioService != null)) {
            if (this.autoPlayTrack >= 0) {
                final boolean samePlaylist = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
                if (this.audioService.isStopped() || (this.audioService.isPaused() && !samePlaylist)) {
                    this.playTrack(this.autoPlayTrack);
                }
                this.autoPlayTrack = -1;
            } else if (this.autoPlayPending) {
                final boolean samePlaylist = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
                if (this.audioService.isStopped() || (this.audioService.isPaused() && !samePlaylist)) {
                    this.playTrack(0);
                }
            } else {
                // Without a pending auto-play there is nothing left to do, and the flag reset
                // below is skipped.
                return;
            }
            this.autoPlayPending = false;
        }
    }

    private void restoreListPosition() {
        // getPreferences is private to this activity class, unlike the shared audio preferences
        // file.
        final SharedPreferences settings = this.getPreferences(Context.MODE_PRIVATE);
        if (settings != null) {
            final int firstVisible = settings.getInt("listIndex", 0);
            if (this.layoutManager != null) {
                this.layoutManager.scrollToPosition(firstVisible);
            }
        }
    }

    private void saveListPosition() {
        if (this.layoutManager != null) {
            // The first fully visible row is stored, with -1 (no such row) stored as 0. The
            // playlist's player state and current index are saved in the same commit.
            int listIndex = this.layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == -1) {
                listIndex = 0;
            }
            final SharedPreferences settings = this.getPreferences(Context.MODE_PRIVATE);
            if (settings != null) {
                final SharedPreferences.Editor editor = settings.edit();
                if (editor != null) {
                    editor.putInt("listIndex", listIndex);
                    if (this.playlist != null) {
                        editor.putString("playerState", this.playlist.playerState.name());
                        editor.putInt("currentTrack", this.playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    private boolean canWriteSettings() {
        boolean canWriteSettings = true;
        // Before API 23 (M) no write-settings grant exists, so the check always passes there.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            canWriteSettings = Settings.System.canWrite(this);
        }
        return canWriteSettings;
    }

    private boolean isNewBadHtml(final String html) {
        // True for any non-null uri that differs from lastBadHtml; a null uri counts as not new.
        return (html != null) && !html.equals(this.lastBadHtml);
    }

    /**
     * Ends the lookup: nothing runs or is pending any more.
     */
    static void clearTrackInfo(final Audio177977 activity) {
        activity.trackInfoTask = null;
        activity.pendingTrackInfoItem = null;
    }

    static void refreshTrackInfo(final Audio177977 activity) {
        // The next info dialog opens scrolled to the top.
        activity.trackInfoScrollY = 0;
    }

    /**
     * The info dialog is built afresh for the new info.
     */
    static void prepareTrackInfoDialog(final Audio177977 activity) {
        // removeDialog discards the cached dialog, so onCreateDialog inflates a fresh view for the
        // new info.
        activity.removeDialog(2);
    }

    /**
     * May be called from lookup callbacks. The lookup state is cleared at once, and the dialog
     * work is posted to the UI thread. Dialog 3 is removed, the title and metadata text are built,
     * artist, album and year are blanked, and dialog 2 is shown.
     */
    void showTrackInfo(final AudioItem audioItem, final TrackMetadata2 trackInfo) {
        this.trackInfoTask = null;
        this.pendingTrackInfoItem = null;
        if (this.handler != null) {
            this.handler.post(new Runnable() {
                @Override
                public void run() {
                    Audio177977.this.removeDialog(3);
                    String metadataText = "";
                    // The empty-metadata value is compared by identity, so only the shared empty()
                    // instance counts as "no metadata".
                    if ((trackInfo == null) || (trackInfo == TrackMetadata2.empty())) {
                        Audio177977.this.trackInfoTitle = audioItem.title;
                    } else {
                        final String separator = System.getProperty("line.separator");
                        // A non-empty song title is added below the track title after two line
                        // separators, for example "Radio", a blank line, then "Song".
                        Audio177977.this.trackInfoTitle = ((trackInfo.getSongTitle().length() > 0) ? (audioItem.title + separator + separator + trackInfo.getSongTitle()) : audioItem.title);
                        // A non-zero status is reported as online, and zero as offline.
                        String statusText = Audio177977.this.getString(trackInfo.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline);
                        metadataText = statusText + separator;
                        metadataText += Audio177977.this.getString(R.string.metadata_current_listeners, trackInfo.currentListeners, trackInfo.uniqueListeners) + separator;
                        metadataText += Audio177977.this.getString(R.string.metadata_peak_listeners, trackInfo.peakListeners) + separator;
                        metadataText += Audio177977.this.getString(R.string.metadata_max_listeners, trackInfo.maxListeners) + separator;
                        metadataText += Audio177977.this.getString(R.string.metadata_bitrate, trackInfo.bitrate);
                    }
                    Audio177977.this.trackInfoShoutcast = metadataText;
                    Audio177977.this.trackInfoArtist = "";
                    Audio177977.this.trackInfoAlbum = "";
                    Audio177977.this.trackInfoYear = "";
                    Audio177977.this.trackInfoDescription = audioItem.description;
                    Audio177977.this.trackInfoScrollY = 0;
                    Audio177977.this.showingTrackInfo = true;
                    Audio177977.this.showDialog(2);
                    Analytics.logEvent("Audio", "Show Track Info", Audio177977.this.isNewBadHtml(audioItem.uri) ? "Valid 7.html" : "Invalid 7.html");
                }
            });
        }
    }

    private void showConfirmDialog(final String message, final DialogInterface.OnClickListener listener, final DialogInterface.OnCancelListener cancelListener) {
        // The same listener handles both buttons and tells them apart by the which argument;
        // dismissing the dialog goes to the cancel listener.
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
    }

    /**
     * One Toast is reused, so rapid mode toggles replace the message shown instead of queuing
     * several toasts.
     */
    private void showToast(final String text) {
        if ((text != null) && (text.length() > 0)) {
            if (this.toast == null) {
                this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (this.toast != null) {
                this.toast.setText(text);
                this.toast.show();
            }
        }
    }

    private static boolean isExternalStorageMounted() {
        // "mounted" is the value of Environment.MEDIA_MOUNTED.
        return "mounted".equals(Environment.getExternalStorageState());
    }

    /**
     * When the service holds a playlist that does not match this.playlist and is a different
     * playlist, the method returns without handing p over. A same playlist takes over the
     * service's current track, found first by index, then by item and then by uri, along with the
     * player state. A service without a playlist simply receives p.
     */
    private void updateServicePlaylist(final Playlist p) {
        if ((this.audioService != null) && (p != null)) {
            final Playlist current = this.audioService.getPlaylist();
            if (current != null) {
                Playlist.prepare();
                if (!current.matches(this.playlist)) {
                    if (!current.isSamePlaylist(p)) {
                        return;
                    }
                    /* Keep the service's current track selected in the new playlist */
                    int index = current.getCurrentIndex();
                    // The service's index is kept only when it points at the item the service
                    // reports as current. Otherwise that item is looked up in p by equality and
                    // then by uri, and -1 means it was not found.
                    if ((index == -1) || !AudioItem.areSame(current.getItem(index), this.audioService.getCurrentItem())) {
                        final AudioItem currentItem = this.audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = p.indexOf(currentItem);
                            if (index == -1) {
                                index = p.indexOfUri(currentItem.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    // An index that is not valid in p, including -1, leaves p's current index
                    // untouched.
                    if (p.isValidIndex(index)) {
                        p.setCurrentIndex(index);
                    }
                }
                p.playerState = this.audioService.getState();
            }
            this.audioService.setPlaylist(p);
            this.audioService.startIndex = 0;
        }
    }

    /**
     * -1 takes the main tint from the toolbar theme's text color; when no toolbar theme is set,
     * the previous value stays. The secondary tint is the theme's secondary text color derived
     * from the main tint, or equals the main tint when there is no theme. Both tints are then
     * applied to every control.
     */
    private void applyThemeColors(final int color) {
        if (color == -1) {
            final int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                final Context toolbarContext = ThemeUtils.wrapTheme(this, toolbarTheme);
                this.shuffleOnColor = ThemeUtils.getTextColor(toolbarContext);
            }
        } else {
            this.shuffleOnColor = color;
        }
        this.repeatOnColor = this.shuffleOnColor;
        final int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            final Context toolbarContext = ThemeUtils.wrapTheme(this, toolbarTheme);
            this.repeatOnColor = ThemeUtils.getSecondaryTextColor(toolbarContext, this.shuffleOnColor);
        }
        final ImageView playButton = (ImageView) this.findViewById(R.id.play);
        if (playButton != null) {
            playButton.setColorFilter(this.shuffleOnColor, PorterDuff.Mode.SRC_IN);
        }
        final ImageView pauseButton = (ImageView) this.findViewById(R.id.pause);
        if (pauseButton != null) {
            pauseButton.setColorFilter(this.shuffleOnColor, PorterDuff.Mode.SRC_IN);
        }
        final TextView trackTitleText = (TextView) this.findViewById(R.id.track_title);
        if (trackTitleText != null) {
            trackTitleText.setTextColor(this.shuffleOnColor);
        }
        final TextView trackTimeText = (TextView) this.findViewById(R.id.time_current);
        if (trackTimeText != null) {
            trackTimeText.setTextColor(this.shuffleOnColor);
        }
        final ImageView prevButton = (ImageView) this.findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setColorFilter(this.shuffleOnColor, PorterDuff.Mode.SRC_IN);
        }
        final ImageView nextButton = (ImageView) this.findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setColorFilter(this.shuffleOnColor, PorterDuff.Mode.SRC_IN);
        }
        final ImageView shuffleButton = (ImageView) this.findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setColorFilter(this.repeatOnColor, PorterDuff.Mode.SRC_IN);
        }
        final ImageView repeatButton = (ImageView) this.findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setColorFilter(this.repeatOnColor, PorterDuff.Mode.SRC_IN);
        }
        final TextView totalTimeText = (TextView) this.findViewById(R.id.time_total);
        if (totalTimeText != null) {
            totalTimeText.setTextColor(this.shuffleOnColor);
        }
    }

    /**
     * The item is read through the adapter, so nothing happens when the list has no adapter or no
     * item at that position. Playback also needs the audioService reference. The playlist is
     * handed over and a PLAY intent for the index is started. If the service is not bound, the
     * same intent is also used to bind.
     */
    private void playTrack(final int trackNumber) {
        if (this.playlist != null) {
            this.playlist.setCurrentIndex(trackNumber);
        }
        final RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
        final AudioItem audioItem = (adapter != null) ? ((AudioItem) ((AudioListAdapter) adapter).getItem(trackNumber)) : null;
        if (audioItem != null) {
            if (this.audioService != null) {
                this.audioService.setPlaylist(this.playlist);
                this.audioService.startIndex = 0;
                this.audioService.setAutoResume(false);
                final Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
                intent.putExtra("com.belnorex.bible.king.james.extra.TRACK_INDEX", trackNumber);
                this.startService(intent);
                // Forces setTrackTitle to look the title view up again.
                this.trackTitleView = null;
                if (!this.serviceBound) {
                    this.bindRequested = true;
                    this.bindService(intent, this.audioServiceConnection, Context.BIND_AUTO_CREATE);
                } else {
                    this.updateControls();
                }
            }
        }
    }

    /**
     * Runs on a background thread and reads the activity's playlist and services there. It
     * reconciles each track's cache flag and state with the files on disk and with the service's
     * playback, and returns a Boolean that tells whether anything changed.
     */
    final class PlaylistTrackCacheTask extends AsyncTask {
        Audio177977 activity;

        @Override
        protected final Object doInBackground(final Object... params) {
            boolean changed = false;
            final AudioService audioService = this.activity.audioService;
            if ((this.activity.playlist != null) && (this.activity.audioCacheService != null)) {
                final boolean cacheEnabled = CacheSettings.isCacheEnabled();
                final boolean autoDownload = CacheSettings.isAutoDownloadEnabled();
                if (audioService != null) {
                    final boolean isPlaylistPlaying = this.activity.playlist.isSamePlaylist(audioService.getPlaylist());
                    AudioItem currentTrack;
                    // When another playlist is playing, the empty item is used, so isSameAs
                    // matches no row and no row is marked as current.
                    if (isPlaylistPlaying) {
                        currentTrack = audioService.getCurrentItem();
                    } else {
                        currentTrack = AudioItem.empty();
                    }
                    final int numItems = this.activity.playlist.size();
                    for (int i = 0; i < numItems; ++i) {
                        if (!this.isCancelled()) {
                            final AudioItem audioItem = this.activity.playlist.getItem(i);
                            if (audioItem != null) {
                                final String trackPath = audioItem.uri;
                                final boolean isCurrent = audioItem.isSameAs(currentTrack);
                                if (this.activity.audioCacheService.isAvailable(trackPath)) {
                                    final CacheItem cacheItem = this.activity.audioCacheService.getItem(trackPath);
                                    // A flagged item loses its flag when caching is disabled or
                                    // its file name is empty or the file is missing. A DOWNLOADED
                                    // item without the flag gets it when the file exists, and is
                                    // reset to NONE when it does not.
                                    if (cacheItem.cached) {
                                        boolean allowItemCache = cacheEnabled && (this.activity.audioCacheService != null) && (cacheItem.fileName != null) && (cacheItem.fileName.length() > 0) && new File(this.activity.audioCacheService.getFilePath(cacheItem.fileName)).exists();
                                        if (!allowItemCache) {
                                            this.activity.audioCacheService.setItemFlag(trackPath, false);
                                            changed = true;
                                        }
                                    } else if (cacheItem.state == CacheState.DOWNLOADED) {
                                        boolean allowItemCache = cacheEnabled && (this.activity.audioCacheService != null) && (cacheItem.fileName != null) && (cacheItem.fileName.length() > 0) && new File(this.activity.audioCacheService.getFilePath(cacheItem.fileName)).exists();
                                        if (allowItemCache) {
                                            this.activity.audioCacheService.setItemFlag(trackPath, true);
                                        } else {
                                            this.activity.audioCacheService.setItemStatus(trackPath, CacheState.NONE);
                                        }
                                        changed = true;
                                    }
                                    final CacheState status = cacheItem.state;
                                    // With auto-download on, queued items that are downloadable
                                    // and not live streams are downloaded.
                                    if (autoDownload && (status == CacheState.QUEUED)) {
                                        if (audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                                            this.activity.audioCacheService.download(audioItem.uri);
                                        }
                                    } else if ((status == CacheState.PLAYING) || (status == CacheState.STREAMING)) {
                                        // A row left in PLAYING or STREAMING that is not the
                                        // service's current track, or that belongs to a playlist
                                        // the service does not hold, becomes STOPPED, which clears
                                        // stale indicators.
                                        if (!isPlaylistPlaying || !isCurrent) {
                                            this.activity.audioCacheService.setItemStatus(trackPath, CacheState.STOPPED);
                                            changed = true;
                                        }
                                    }
                                }
                                /* Mark the current item with the service's playback state */
                                if (isPlaylistPlaying && isCurrent) {
                                    // A playing item is marked STREAMING or PLAYING and a paused
                                    // one PAUSED; a stopped current item keeps the state set
                                    // above.
                                    if (audioService.isPlaying()) {
                                        if (audioService.isStreaming()) {
                                            this.activity.audioCacheService.setItemStatus(trackPath, CacheState.STREAMING);
                                        } else {
                                            this.activity.audioCacheService.setItemStatus(trackPath, CacheState.PLAYING);
                                        }
                                        changed = true;
                                    } else if (audioService.isPaused()) {
                                        this.activity.audioCacheService.setItemStatus(trackPath, CacheState.PAUSED);
                                        changed = true;
                                    }
                                }
                            }
                        } else {
                            break;
                        }
                    }
                } else {
                    // With no audio service only the file-flag checks run, without any
                    // playback-state marking or auto-download.
                    final int numItems = this.activity.playlist.size();
                    for (int i = 0; i < numItems; ++i) {
                        if (!this.isCancelled()) {
                            final AudioItem audioItem = this.activity.playlist.getItem(i);
                            if (audioItem != null) {
                                final String trackPath = audioItem.uri;
                                if (this.activity.audioCacheService.isAvailable(trackPath)) {
                                    final CacheItem cacheItem = this.activity.audioCacheService.getItem(trackPath);
                                    if (cacheItem.cached) {
                                        boolean allowItemCache = cacheEnabled && (this.activity.audioCacheService != null) && (cacheItem.fileName != null) && (cacheItem.fileName.length() > 0) && new File(this.activity.audioCacheService.getFilePath(cacheItem.fileName)).exists();
                                        if (!allowItemCache) {
                                            this.activity.audioCacheService.setItemFlag(trackPath, false);
                                            changed = true;
                                        }
                                    } else if (cacheItem.state == CacheState.DOWNLOADED) {
                                        boolean allowItemCache = cacheEnabled && (this.activity.audioCacheService != null) && (cacheItem.fileName != null) && (cacheItem.fileName.length() > 0) && new File(this.activity.audioCacheService.getFilePath(cacheItem.fileName)).exists();
                                        if (allowItemCache) {
                                            this.activity.audioCacheService.setItemFlag(trackPath, true);
                                        } else {
                                            this.activity.audioCacheService.setItemStatus(trackPath, CacheState.NONE);
                                        }
                                        changed = true;
                                    }
                                }
                            }
                        } else {
                            break;
                        }
                    }
                }
            } else if (this.activity.playlist != null) {
                final AudioCacheService service = this.activity.audioCacheService;
            }
            return changed;
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object result) {
            final Boolean changed = (Boolean) result;
            if ((!this.isCancelled()) && (changed) && (this.activity.recyclerView != null)) {
                final RecyclerView.Adapter adapter = this.activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Every broadcast is ignored unless the service holds this playlist, so playback of another
     * playlist never changes these controls.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            if (Audio177977.this.isPlayingPlaylist()) {
                if ("com.belnorex.bible.king.james.broadcast.STATE_CHANGED".equals(action)) {
                    final String stateName = intent.getStringExtra("com.belnorex.bible.king.james.extra.STATE");
                    intent.getIntExtra("com.belnorex.bible.king.james.extra.PLAYER_TYPE", 0);
                    // Enum.valueOf throws NullPointerException for a missing STATE extra and
                    // IllegalArgumentException for an unknown name.
                    final PlaybackState state = PlaybackState.valueOf(stateName);
                    switch (state) {
                        case Stopped: {
                            if (Audio177977.this.seekBar == null) {
                                Audio177977.this.seekBar = (SeekBar) Audio177977.this.findViewById(R.id.seekbar);
                            }
                            if (Audio177977.this.seekBar != null) {
                                Audio177977.this.seekBar.setProgress(0);
                            }
                            Audio177977.this.setCurrentTimeText("0:00");
                            Audio177977.this.updatePlayPauseButtons(false);
                            Audio177977.this.stopBlinking();
                            // A real title is blanked on stop, while the no_track placeholder is
                            // left as it is.
                            if ((Audio177977.this.currentTrackTitle != null) && !Audio177977.this.currentTrackTitle.equals(Audio177977.this.getString(R.string.no_track))) {
                                Audio177977.this.setTrackTitle("");
                            }
                            break;
                        }
                        case Preparing: {
                            if (Audio177977.this.audioService != null) {
                                Audio177977.this.setTrackTitle(Audio177977.this.audioService.getNowPlayingText());
                            }
                            // The pause button shows as soon as preparing starts, before playback
                            // begins.
                            Audio177977.this.updatePlayPauseButtons(true);
                            Audio177977.this.stopBlinking();
                            if (Audio177977.this.seekBar != null) {
                                Audio177977.this.seekBar.setProgress(0);
                            }
                            Audio177977.this.setCurrentTimeText("0:00");
                            break;
                        }
                        case Playing: {
                            // updateControls also starts the position polling chain for the new
                            // playing state.
                            Audio177977.this.updateControls();
                            Audio177977.this.updatePlayPauseButtons(true);
                            Audio177977.this.stopBlinking();
                            break;
                        }
                        case Paused: {
                            Audio177977.this.updatePlayPauseButtons(false);
                            /* Make the seek position blink */
                            if (Audio177977.this.blinkHelper != null) {
                                Audio177977.this.blinkHelper.start();
                            }
                            break;
                        }
                    }
                    // Rows are redrawn after each state change so their playing or paused marks
                    // follow.
                    final RecyclerView.Adapter adapter = Audio177977.this.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else if ("com.belnorex.bible.king.james.broadcast.POSITION_CHANGED".equals(action)) {
                    if (Audio177977.this.seekBar != null) {
                        final int position = intent.getIntExtra("com.belnorex.bible.king.james.extra.SEEK_POSITION", 0);
                        Audio177977.this.seekBar.setProgress(position);
                        Audio177977.this.setCurrentTimeText(TimeFormatter.format(position));
                    }
                } else if ("com.belnorex.bible.king.james.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    String nowPlaying = intent.getStringExtra("com.belnorex.bible.king.james.extra.NOW_PLAYING_TEXT");
                    // Empty now-playing text becomes the no_track placeholder. While the service
                    // is stopped and a real title is shown, new text is replaced with an empty
                    // string.
                    if ((nowPlaying == null) || (nowPlaying.length() == 0)) {
                        nowPlaying = Audio177977.this.getString(R.string.no_track);
                    } else if ((Audio177977.this.audioService != null) && (Audio177977.this.audioService.getState() == PlaybackState.Stopped) && (Audio177977.this.currentTrackTitle != null) && !Audio177977.this.currentTrackTitle.equals(Audio177977.this.getString(R.string.no_track))) {
                        nowPlaying = "";
                    }
                    Audio177977.this.setTrackTitle(nowPlaying);
                } else if ("com.belnorex.bible.king.james.broadcast.TRACK_CHANGED".equals(action)) {
                } else if ("com.belnorex.bible.king.james.broadcast.ERROR".equals(action)) {
                    // Error messages are shown in the title area instead of a toast.
                    final String msg = intent.getStringExtra("com.belnorex.bible.king.james.extra.ERROR_MESSAGE");
                    if (msg != null) {
                        Audio177977.this.setTrackTitle(msg);
                    }
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            if (!"com.belnorex.bible.king.james.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.belnorex.bible.king.james.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Each branch handles one manager outcome. LOADED and EXPANDED install the manager's current
     * playlist with the resolved modes and sync it to the service. NOT_LOADED falls back to
     * expanding, and an ERROR with status ERROR_EXPANDING stops the refresh progress.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            if ("com.belnorex.bible.king.james.Audio177977.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed against the old playlist before it is replaced. It is true when the
                // service has no playlist or holds the one being replaced, and in that case the
                // new one is handed to the service below.
                final boolean samePlaylist = (Audio177977.this.audioService != null) && ((Audio177977.this.audioService.getPlaylist() == null) || Audio177977.this.audioService.getPlaylist().isSamePlaylist(Audio177977.this.playlist));
                final RepeatMode repeatMode = Audio177977.this.resolveRepeatMode();
                final ShuffleMode shuffleMode = Audio177977.this.resolveShuffleMode();
                final Playlist p = Audio177977_PlaylistManager.getCurrentPlaylist();
                if (p != null) {
                    Audio177977.this.playlist = p;
                    Audio177977.this.playlist.repeatMode = repeatMode;
                    Audio177977.this.playlist.shuffleMode = shuffleMode;
                    Audio177977.this.updateServicePlaylist(Audio177977.this.playlist);
                    Audio177977.this.populateList();
                    Audio177977.this.updateShuffleIndicator(Audio177977.this.resolveShuffleMode());
                    Audio177977.this.updateRepeatIndicator(Audio177977.this.resolveRepeatMode());
                    // A freshly loaded playlist is saved back through the manager.
                    Audio177977.this.savePlaylist();
                    if (samePlaylist) {
                        Audio177977.this.audioService.setPlaylist(Audio177977.this.playlist);
                        Audio177977.this.audioService.startIndex = 0;
                    }
                    Audio177977.this.updateControls();
                    // Restarts the blink when the service is paused on this playlist, as
                    // onServiceConnected does.
                    if ((Audio177977.this.audioService != null) && Audio177977.this.isPlayingPlaylist() && (Audio177977.this.audioService.getState() == PlaybackState.Paused)) {
                        if (Audio177977.this.blinkHelper != null) {
                            Audio177977.this.blinkHelper.start();
                        }
                    }
                }
            } else if ("com.belnorex.bible.king.james.Audio177977.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                Audio177977.this.expandPlaylist();
            } else if ("com.belnorex.bible.king.james.Audio177977.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same steps as for LOADED, except that the expanded playlist is not saved here,
                // since expandPlaylist asks the manager to save after expanding.
                final boolean samePlaylist = (Audio177977.this.audioService != null) && ((Audio177977.this.audioService.getPlaylist() == null) || Audio177977.this.audioService.getPlaylist().isSamePlaylist(Audio177977.this.playlist));
                final RepeatMode repeatMode = Audio177977.this.resolveRepeatMode();
                final ShuffleMode shuffleMode = Audio177977.this.resolveShuffleMode();
                final Playlist p = Audio177977_PlaylistManager.getCurrentPlaylist();
                if (p != null) {
                    Audio177977.this.playlist = p;
                    Audio177977.this.playlist.repeatMode = repeatMode;
                    Audio177977.this.playlist.shuffleMode = shuffleMode;
                    Audio177977.this.updateServicePlaylist(Audio177977.this.playlist);
                    Audio177977.this.populateList();
                    Audio177977.this.updateShuffleIndicator(Audio177977.this.resolveShuffleMode());
                    Audio177977.this.updateRepeatIndicator(Audio177977.this.resolveRepeatMode());
                    if (samePlaylist) {
                        Audio177977.this.audioService.setPlaylist(Audio177977.this.playlist);
                        Audio177977.this.audioService.startIndex = 0;
                    }
                }
                // Progress stops even when the manager has no playlist to deliver.
                Audio177977.this.hideRefreshProgress();
            } else if ("com.belnorex.bible.king.james.Audio177977.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.belnorex.bible.king.james.Audio177977.PlaylistManager.broadcast.ERROR".equals(action)) {
                final String statusText = intent.getStringExtra("com.belnorex.bible.king.james.PlaylistManager.extra.STATUS");
                if (statusText != null) {
                    // The STATUS extra holds an enum name. Only ERROR_EXPANDING takes any action,
                    // and valueOf throws for a name that is not a constant.
                    final PlaylistStatus status = PlaylistStatus.valueOf(statusText);
                    switch (status) {
                        case ERROR_EXPANDING: {
                            Audio177977.this.hideRefreshProgress();
                            break;
                        }
                    }
                }
            }
        }
    }
}
