/*
 * Runs an audio-player screen: it lists a playlist in a RecyclerView, sends play, pause, stop,
 * next and previous commands to AudioService as intents, and mirrors what the service reports on a
 * seek bar, two time labels and a title line. onStart binds AudioService and AudioCacheService and
 * registers three local broadcast receivers, and onStop unbinds and unregisters them, so fields
 * filled by those bindings can be null at other times. The playlist is built at once from resource
 * arrays, or, when expandable, is loaded, expanded and saved by Audio177999_PlaylistManager, whose
 * broadcasts swap the new Playlist in and merge it with the service's copy. Shuffle and repeat
 * modes are stored in shared preferences. Context-menu actions set a track as a system sound after
 * one or two permission steps, share it, fetch its track info in the background into a dialog, or
 * start, cancel and delete cache downloads.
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
 * Acts as its own click listener, item-click listener and context-menu listener for
 * AudioListAdapter, so every control and row routes back into onClick, onItemClick,
 * onCreateItemContextMenu and onContextItemSelected of this class.
 */
public class Audio177999 extends AndromoActivity implements View.OnClickListener, AudioListAdapter.ContextMenuListener, AudioListAdapter.ItemClickListener {
    private static boolean verboseLogging = true;
    /**
     * Static, so one helper is shared by every instance of this screen; checkAccess asks it
     * whether the "none" access level is enabled.
     */
    private static AndromoActivity.ActivityHelper permissionHelper = new AndromoActivity.ActivityHelper();
    /**
     * Passed to AdGate.getTitle to build the fallback share text when no track text could be
     * formed.
     */
    int lastPlayedIndex = -1;
    /**
     * Together with pendingTrackIndex, remembers which sound action (1 ringtone, 2 notification, 3
     * alarm) is waiting on a permission; -1 in either field means nothing is pending. Both are set
     * together and cleared together across the permission dialogs and callbacks.
     */
    private int pendingRequestCode = -1;
    /**
     * The playlist index of the track waiting for a permission to be granted, read back in
     * onActivityResult and onRequestPermissionsResult.
     */
    private int pendingTrackIndex = -1;
    /**
     * Replaced in each onStart by the value from PodcastPreferences.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * Created lazily by showToast and then reused, so a fast series of shuffle or repeat toggles
     * updates one toast instead of queuing several.
     */
    private Toast toast = null;
    /**
     * When true, refreshList or the service connection starts track 0 once the playlist and
     * service are both ready; onCreate resets it to false.
     */
    private boolean autoPlayPending;
    private String trackTitle;
    /**
     * Starting colour until applyColors replaces it; if the toolbar theme cannot be resolved and
     * no accent is given, this starting value stays in use.
     */
    private int accentColor = -536870913;
    /**
     * Secondary colour for the shuffle and repeat indicators in their inactive state; derived from
     * accentColor in applyColors.
     */
    private int tintColor = -536870913;
    private int backgroundColor;
    private AudioService audioService;
    /**
     * True only between onServiceConnected and onStop or onServiceDisconnected; bindRequested
     * covers the gap between calling bindService and the connection arriving.
     */
    private boolean serviceBound = false;
    /**
     * Set before bindService so onStart does not bind a second time while a bind is still pending,
     * and so onStop knows it must unbind even if the connection never arrived.
     */
    private boolean bindRequested = false;

    /**
     * These three flags gate both the context-menu entries and their handlers; they start false,
     * so the ringtone, notification and alarm entries are not offered unless a flag is changed.
     */
    private boolean ringtoneAllowed = false;
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;
    private boolean shareAllowed = true;
    private LocalBroadcastManager broadcastManager;
    private boolean showShareAction = true;

    /**
     * The trackInfo strings hold the text for the track-info dialog. populateTrackInfo fills them,
     * onPrepareDialog reads them, and onSaveInstanceState and onCreate carry them across
     * recreation.
     */
    String trackInfoTitle;
    String trackInfoArtist;
    String trackInfoAlbum;
    String trackInfoYear;
    /**
     * Holds listener and bitrate statistics for live streams, or an empty string when no metadata
     * is available.
     */
    String trackInfoShoutcast;
    String trackInfoDescription;

    /**
     * Despite its name, this flips the visibility of the current-time label on each blink tick,
     * not the title.
     */
    private boolean titleBlinkOn = false;

    /**
     * True when the playlist is expandable; onCreateOptionsMenu keeps the refresh item only while
     * it is set.
     */
    private boolean needRefreshAction;
    /**
     * Records a progress request made before the refresh menu item existed; saved in instance
     * state so a spinner survives rotation.
     */
    private boolean startProgressWhenReady;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private View trackInfoView;
    private Playlist playlist;
    private MenuItem refreshMenuItem;
    /**
     * Whether the resource arrays describe a playlist that needs the playlist manager to load or
     * expand it; decides whether onRestart and onStop involve the manager.
     */
    private boolean playlistExpandable;
    private SeekBar seekBar;
    /**
     * Created with the activity on the main thread, so runnables posted here touch views safely
     * even when posted from a loader's worker thread.
     */
    private final Handler mainHandler = new Handler();
    private boolean retainingInstance;

    /**
     * Display rotation captured at the end of onCreate.
     */
    private int rotation = -1;


    /**
     * Track index from the launching intent's AutoPlayTrack extra, or -1; it is consumed, and
     * reset to -1, by the first of refreshList or onServiceConnected that can act on it.
     */
    private int autoPlayTrack = -1;

    /**
     * The single background lookup for track info that is running, or null; onDestroy and the
     * progress dialog's cancel listener cancel it with interruption.
     */
    TrackInfoTask trackInfoLoader;

    /**
     * True while the track-info dialog should be shown; cleared by the dialog's OK button and its
     * cancel listener, and saved so the dialog is rebuilt after recreation.
     */
    boolean showingTrackInfo;
    /**
     * Vertical scroll offset of the track-info description, captured in onSaveInstanceState and
     * applied after layout in onPrepareDialog.
     */
    int trackInfoScrollY;

    /**
     * The item whose track info is being fetched; saved as a Parcelable so a fetch interrupted by
     * recreation is treated as a track-info restore.
     */
    AudioItem pendingItem;
    /**
     * A stream URI for which metadata is not fetched again; isNewHtml compares against it, and it
     * is saved across recreation. Volatile so a write from another thread is seen by the main
     * thread.
     */
    volatile String lastBadHtml;

    /**
     * The view fields from here to trackTitleView are looked up lazily on first use; onStop nulls
     * seekBar and trackTitleView so the next use finds fresh views.
     */
    private ImageButton playButton;
    private ImageButton pauseButton;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;

    /**
     * The receivers are registered in onStart only when null and unregistered and nulled in
     * onStop, which keeps each registered at most once.
     */
    private AudioServiceReceiver audioServiceReceiver;

    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    /**
     * Reconciles cache state with the playlist after the cache service connects; cancelled in
     * onStop.
     */
    private CacheSyncTask cacheTask;
    /**
     * True from the cache connection's onServiceConnected until onStop or disconnect; onStart
     * binds again only when it is false.
     */
    private boolean cacheBound;
    private AudioCacheService audioCacheService;
    private TrackInfoLoader cacheObserver;
    /**
     * Connection to AudioCacheService. On connect the service is set to the shared audio_cache.dat
     * file, and Audio177999_cache.dat is passed to mergeAndDelete. On disconnect the bound flag
     * and cacheObserver are cleared.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        // Runs on the main thread after bindService; the cache service must be set before
        // CacheSyncTask starts, because the task's loop reads audioCacheService on every item.
        @Override
        public final void onServiceConnected(ComponentName className, IBinder binder) {

            // ServiceBinder carries a reference to the service object, so the activity calls it
            // directly instead of through intents.
            Audio177999.this.audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            Audio177999.this.cacheBound = true;
            Audio177999.this.audioCacheService.setCurrentFile("audio_cache.dat");
            Audio177999.this.audioCacheService.mergeAndDelete("Audio177999_cache.dat");
            // A fresh task each time the service connects: an AsyncTask runs only once, and the
            // activity field is set before execute because doInBackground reads the playlist and
            // services through it.
            Audio177999.this.cacheTask = new CacheSyncTask();
            Audio177999.this.cacheTask.activity = Audio177999.this;
            Audio177999.this.cacheTask.execute();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            Audio177999.this.cacheBound = false;
            Audio177999.this.cacheObserver = null;
        }
    };
    /**
     * Each run flips the current-time label between visible and invisible, so repeated runs by
     * BlinkTimer make it blink; blinking starts when playback of this playlist is paused and stops
     * through stopBlink.
     */
    private BlinkTimer blinkTask = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            // Does nothing until setCurrentTime has looked up the label, so early ticks are
            // harmless.
            if (Audio177999.this.currentTimeView != null) {
                TextView t;
                int visibility;
                if (Audio177999.this.titleBlinkOn) {
                    t = Audio177999.this.currentTimeView;
                    visibility = View.VISIBLE;
                } else {
                    t = Audio177999.this.currentTimeView;
                    visibility = View.INVISIBLE;
                }
                t.setVisibility(visibility);
                Audio177999.this.titleBlinkOn = !Audio177999.this.titleBlinkOn;
            }
        }
    });
    private AudioServiceConnection audioServiceConnection = new AudioServiceConnection();

    /**
     * The refresh item may not exist yet when a refresh starts, so startProgressWhenReady records the
     * request. onCreateOptionsMenu calls this again once it has the item, and the flag is then
     * cleared.
     */
    private void startProgress() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            startProgressWhenReady = false;
        } else {
            startProgressWhenReady = true;
        }
    }

    /**
     * Clearing startProgressWhenReady here stops a later onCreateOptionsMenu from restarting a
     * spinner for work that has already finished.
     */
    private void stopProgress() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        startProgressWhenReady = false;
    }

    /**
     * Resets every control to the idle state when no service is bound or the service holds another
     * playlist; otherwise it loads duration, position, title and play state from the service,
     * starts the once-a-second progress loop when playing, and installs the seek listener.
     */
    private void updateControls() {
        // Looked up on every call because onStop nulls the field and the layout may be recreated.
        this.seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (this.seekBar != null) {
            if (this.audioService == null || !isPlayingThisPlaylist()) {
                this.seekBar.setEnabled(false);
                this.seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTime("0:00");
                setTotalTime("0:00");
                setTrackTitle(getString(R.string.no_track));
                stopBlink();
                // Redraws rows so no row keeps showing a playing or paused marker for a playlist
                // this screen no longer controls.
                RecyclerView.Adapter a = this.recyclerView.getAdapter();
                if (a != null) {
                    a.notifyDataSetChanged();
                }
                return;
            }

            this.seekBar.setEnabled(true);
            if (this.audioService.hasTrack()) {
                this.seekBar.setMax(this.audioService.getDuration());
                // Keeps a title already shown unless it is missing or is the no-track placeholder,
                // so text set by a NOW_PLAYING_TEXT broadcast is not overwritten with the
                // service's default.
                if (this.trackTitleView == null || this.trackTitle == null || this.trackTitle.equals(getString(R.string.no_track))) {
                    setTrackTitle(this.audioService.getNowPlayingText());
                }
                // -1 from getPosition means the position is unknown; the bar then sits at 0 and
                // the label shows 0:00.
                int position = this.audioService.getPosition();
                String time = "0:00";
                if (position != -1) {
                    this.seekBar.setProgress(position);
                    time = TimeFormatter.format(position);
                } else {
                    this.seekBar.setProgress(0);
                }

                setCurrentTime(time);

                int duration = this.audioService.getDuration();
                // The same -1 convention applies to duration: for example, a stream with unknown
                // length shows 0:00 as its total.
                setTotalTime(duration != -1 ? TimeFormatter.format(duration) : "0:00");
                // Starts the one-second progressUpdater loop; the loop keeps itself going only
                // while the service reports playing.
                if (this.audioService.isPlaying()) {
                    seekBar.postDelayed(this.progressUpdater, 1000L);
                }
            } else {
                this.seekBar.setProgress(0);
            }
            // Replaces any earlier listener on each call, so only one listener is active on the
            // bar.
            this.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    // fromUser filters out the setProgress calls made by this class, which would
                    // otherwise seek the player back to where it already is.
                    if (fromUser && Audio177999.this.audioService != null) {
                        // Seeks only when the service holds this playlist, but the label follows
                        // the thumb in either case.
                        if (Audio177999.this.isPlayingThisPlaylist()) {
                            Audio177999.this.audioService.seekTo(progress);
                        }
                        Audio177999.this.setCurrentTime(TimeFormatter.format(progress));
                    }
                }

                @Override
                public final void onStartTrackingTouch(SeekBar seekBar) {
                }

                @Override
                public final void onStopTrackingTouch(SeekBar seekBar) {
                }
            });
            // Passes the service's playing flag; updatePlayPauseButtons checks again that the
            // playlist is this one.
            updatePlayPauseButtons(this.audioService.isPlaying());
        }
    }

    /**
     * Polls the service once a second: moves the seek bar and time label to the current position
     * and posts itself again only while playback continues, so pausing or stopping ends the loop
     * without an explicit cancel.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            // Stops silently when the service is gone or onStop has nulled the seek bar, so the
            // loop ends after the screen stops.
            if (Audio177999.this.audioService != null) {
                if (Audio177999.this.seekBar != null) {
                    int position = Audio177999.this.audioService.getPosition();
                    if (position != -1) {
                        Audio177999.this.seekBar.setProgress(position);
                        Audio177999.this.setCurrentTime(TimeFormatter.format(position));
                    } else {
                        Audio177999.this.seekBar.setProgress(position);
                        Audio177999.this.setCurrentTime("0:00");
                    }

                    if (Audio177999.this.audioService.isPlaying()) {
                        Audio177999.this.seekBar.postDelayed(Audio177999.this.progressUpdater, 1000L);
                    }
                }
            }
        }
    };

    /**
     * Fills the dialog fields from an item and optional stream metadata; the empty-metadata
     * instance is recognised by reference, and for it only the item title and description are
     * used.
     */
    private void populateTrackInfo(AudioItem audioItem, TrackMetadata2 metadata) {
        this.trackInfoShoutcast = "";
        if (metadata == null || metadata == TrackMetadata2.empty()) {
            this.trackInfoTitle = audioItem.title;
        } else {
            // Uses the platform line separator so the title and song title are split by a blank
            // line.
            String separator = System.getProperty("line.separator");
            // For example, item title "Psalm 23" with song title "Reading" gives "Psalm 23", a
            // blank line, then "Reading"; an empty song title leaves just "Psalm 23".
            this.trackInfoTitle = metadata.getSongTitle().length() > 0 ? audioItem.title + separator + separator + metadata.getSongTitle() : audioItem.title;
            // A nonzero status selects the online string, zero the offline one; the listener
            // counts and bitrate follow, one per line, in the order current and unique, peak,
            // maximum, bitrate.
            this.trackInfoShoutcast = getString(metadata.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + separator + getString(R.string.metadata_current_listeners, Integer.valueOf(metadata.currentListeners), Integer.valueOf(metadata.uniqueListeners)) + separator + getString(R.string.metadata_peak_listeners, Integer.valueOf(metadata.peakListeners)) + separator + getString(R.string.metadata_max_listeners, Integer.valueOf(metadata.maxListeners)) + separator + getString(R.string.metadata_bitrate, Integer.valueOf(metadata.bitrate));
        }
        // Artist, album and year are always blanked here, so after this method onPrepareDialog
        // hides those three sections.
        this.trackInfoArtist = "";
        this.trackInfoAlbum = "";
        this.trackInfoYear = "";
        this.trackInfoDescription = audioItem.description;
    }

    /**
     * Ends the lookup: nothing runs or is pending any more.
     */
    void resetTrackInfo() {
        this.trackInfoLoader = null;
        this.pendingItem = null;
    }

    /**
     * Puts the next display of the track-info description back at the top.
     */
    void refreshTrackInfo() {
        this.trackInfoScrollY = 0;
    }

    /**
     * The info dialog is built afresh for the new info.
     */
    void prepareTrackInfoDialog() {
        removeDialog(2);
    }

    /**
     * Called with the result of a track-info lookup. It clears the lookup state at once, then
     * posts the dialog work to mainHandler so views are touched on the main thread whatever thread
     * made the call.
     */
    void showTrackInfo(final AudioItem item, final TrackMetadata2 metadata) {
        this.trackInfoLoader = null;
        this.pendingItem = null;
        if (this.mainHandler != null) {
            this.mainHandler.post(new Runnable() {
                @Override
                public final void run() {
                    // Dismisses and discards the loading dialog before filling the fields and
                    // showing the info dialog, so the two dialogs do not overlap.
                    Audio177999.this.removeDialog(3);
                    Audio177999.this.populateTrackInfo(item, metadata);
                    Audio177999.this.trackInfoScrollY = 0;
                    Audio177999.this.showingTrackInfo = true;
                    Audio177999.this.showDialog(2);
                    // The analytics label depends on whether the item URI differs from
                    // lastBadHtml.
                    Analytics.logEvent("Audio", "Show Track Info", Audio177999.this.isNewHtml(item.uri) ? "Valid 7.html" : "Invalid 7.html");
                }
            });
        }
    }

    /**
     * In SHUFFLE mode only the colour changes to the accent colour and the current drawable is
     * kept; SEQUENTIAL and any other value reset the drawable and use the tint colour.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
        ImageButton button = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (button != null) {
            switch (mode) {
                case SEQUENTIAL:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(this.tintColor, PorterDuff.Mode.SRC_IN);
                    return;
                case SHUFFLE:
                    button.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
                    return;
                default:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(this.tintColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
        }
    }

    /**
     * Applies the mode to the local playlist, to the service's playlist, to the indicator and to
     * preferences, then shows the toast if text was given; a null or empty notification stays
     * silent, as used by the options menu.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String notification) {
        if (this.playlist != null) {
            this.playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                this.playlist.shuffle();
            }
        }
        Playlist playlist = this.audioService != null ? this.audioService.getPlaylist() : null;
        if (playlist != null) {
            playlist.shuffleMode = mode;
            // The service copy is shuffled only when it does not already have the local playlist's
            // order, so that after the local shuffle both copies normally end up in the same
            // order; with no local playlist it is always shuffled.
            if (mode == Playlist.ShuffleMode.SHUFFLE && (this.playlist != null ? !playlist.hasSameOrder(this.playlist) : true)) {
                playlist.shuffle();
            }
        }

        updateShuffleIndicator(mode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                // commit writes synchronously, so getShuffleMode reads the new value right away.
                editor.commit();
            }
        }
        if (notification != null && notification.length() > 0) {
            showToast(notification);
        }
    }

    /**
     * ONE_TRACK and ALL_TRACKS are drawn in the accent colour, with a distinct icon for one-track
     * repeat; OFF and any other value use the plain repeat icon in the tint colour.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode mode) {
        ImageView button = (ImageView) findViewById(R.id.indicator_repeat);
        if (button != null) {
            switch (mode) {
                case ONE_TRACK:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    button.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
                    return;
                case ALL_TRACKS:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    // The next line sets a new colour filter, which replaces this one.
                    button.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    button.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
                    return;
                case OFF:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    button.setColorFilter(this.tintColor, PorterDuff.Mode.SRC_IN);
                    return;
                default:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    button.setColorFilter(this.tintColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
        }
    }

    /**
     * Unlike shuffle, the repeat mode reaches the service through setRepeatMode rather than
     * through its playlist object; the local playlist, indicator and preferences are then updated.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String notification) {
        if (this.audioService != null) {
            this.audioService.setRepeatMode(mode);
        }
        if (this.playlist != null) {
            this.playlist.repeatMode = mode;
        }

        updateRepeatIndicator(mode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }
        if (notification != null && notification.length() > 0) {
            showToast(notification);
        }
    }

    /**
     * The same click listener serves both buttons, so it must tell OK from Cancel by the which
     * argument; the cancel listener covers dismissal by back or outside touch.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, clickListener).setNegativeButton(android.R.string.cancel, clickListener).setOnCancelListener(cancelListener).create().show();
    }

    /**
     * Shows pause only when playing is true and the service holds this playlist; for example,
     * playing=true while another playlist plays still shows the play button.
     */
    private void updatePlayPauseButtons(boolean playing) {
        boolean playingThisPlaylist = playing && isPlayingThisPlaylist();
        if (this.playButton == null) {
            this.playButton = (ImageButton) findViewById(R.id.play);
        }
        if (this.playButton != null) {
            if (playingThisPlaylist) {
                this.playButton.setVisibility(View.GONE);
            } else {
                this.playButton.setVisibility(View.VISIBLE);
            }
        }

        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (this.pauseButton != null) {
            if (playingThisPlaylist) {
                this.pauseButton.setVisibility(View.VISIBLE);
            } else {
                this.pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * True only when the cache service is bound, the name is non-empty and the path the service
     * builds for it exists on disk.
     */
    private boolean isCachedFileAvailable(String filePath) {
        return this.audioCacheService != null && filePath != null && filePath.length() > 0 && new File(this.audioCacheService.getFilePath(filePath)).exists();
    }

    /**
     * A null URI is never new; when lastBadHtml is null every non-null URI counts as new.
     */
    private boolean isNewHtml(String html) {
        return html != null && !html.equals(this.lastBadHtml);
    }

    /**
     * Records the pending action, then either sets the sound at once when storage writing is
     * already granted, shows a rationale dialog first, or asks the system directly; the granted
     * path clears the pending state itself, the other paths leave it for the callbacks.
     */
    private void ensureWritePermission(int requestCode, int trackIndex) {
        this.pendingRequestCode = requestCode;
        this.pendingTrackIndex = trackIndex;

        if (android.support.v4.content.ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != android.content.pm.PackageManager.PERMISSION_GRANTED) {
            // The rationale dialog comes before the system prompt; its OK button asks for the
            // permission, and any other answer or cancellation drops the pending action.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                String message = getString(R.string.file_save_permission_request);
                DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        // Any answer other than positive abandons the pending request.
                        switch (which) {
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                Audio177999.this.pendingRequestCode = -1;
                                Audio177999.this.pendingTrackIndex = -1;
                                return;
                            case DialogInterface.BUTTON_POSITIVE:
                                // Reads the code from the field, which still holds the value
                                // recorded above unless another request replaced it while the
                                // dialog was open.
                                ActivityCompat.requestPermissions(Audio177999.this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, Audio177999.this.pendingRequestCode);
                                return;
                        }
                    }
                };
                DialogInterface.OnCancelListener onCancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        Audio177999.this.pendingRequestCode = -1;
                        Audio177999.this.pendingTrackIndex = -1;
                    }
                };
                showConfirmDialog(message, onClickListener, onCancelListener);
                return;
            }
            // The result arrives in onRequestPermissionsResult under the same request code.
            ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE" }, requestCode);
        } else {
            // Request code 3 maps to sound type 4, not 3: types are 1, 2 and 4, matching
            // getSoundTypeName.
            switch (requestCode) {
                case 1:
                    setAsSound(trackIndex, 1);
                    break;
                case 2:
                    setAsSound(trackIndex, 2);
                    break;
                case 3:
                    setAsSound(trackIndex, 4);
                    break;
                default:
                    break;
            }
            this.pendingRequestCode = -1;
            this.pendingTrackIndex = -1;
        }
    }

    /**
     * Asks whether to open the system screen for changing system settings; the pending request is
     * kept only if the user accepts, and is then resumed by onActivityResult.
     */
    private void requestSettingsPermission(int requestCode, int trackIndex) {
        this.pendingRequestCode = requestCode;
        this.pendingTrackIndex = trackIndex;

        String message = getString(R.string.write_settings_permission_request);
        DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_NEGATIVE:
                        Audio177999.this.pendingRequestCode = -1;
                        Audio177999.this.pendingTrackIndex = -1;
                        break;
                    case DialogInterface.BUTTON_POSITIVE:
                        // The result arrives in onActivityResult with request code 50
                        Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                        // The package URI makes the settings screen open on this app's own entry.
                        intent.setData(Uri.parse("package:com.belnorex.bible.king.james"));
                        Audio177999.this.startActivityForResult(intent, 50);
                        break;
                    default:
                        Audio177999.this.pendingRequestCode = -1;
                        Audio177999.this.pendingTrackIndex = -1;
                        break;
                }
            }
        };
        DialogInterface.OnCancelListener onCancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialog) {
                Audio177999.this.pendingRequestCode = -1;
                Audio177999.this.pendingTrackIndex = -1;
            }
        };
        showConfirmDialog(message, onClickListener, onCancelListener);
    }

    /**
     * Looks the label up only once, caching it; if the layout has no such view the text is
     * dropped.
     */
    private void setTotalTime(String time) {
        if (this.totalTimeView == null) {
            this.totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (this.totalTimeView != null) {
            this.totalTimeView.setText(time);
        }
    }

    /**
     * A primaryColor of -1 leaves the controls' background unchanged; the accent colour is always
     * passed on to the one-argument overload.
     */
    @Override
    protected final void applyColors(int primaryColor, int accentColor) {
        if (primaryColor != -1) {
            this.backgroundColor = primaryColor;
            LinearLayout controlsLayout = (LinearLayout) findViewById(R.id.music_controls);
            if (controlsLayout != null) {
                controlsLayout.setBackgroundColor(this.backgroundColor);
            }
        }
        applyColors(accentColor);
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
     * Negative indexes, used for no selection, are ignored; any other index starts that track.
     */
    @Override
    public final void onItemClick(int index) {
        if (index < 0) {
            return;
        }
        playTrack(index);
        buildEventName();
        getString(R.string.Audio177999_activity_title);
        Analytics.trackEvent("Audio", "Play", "Audio177999");
    }

    @Override
    protected final String getActivityTitle() {
        return getString(R.string.Audio177999_activity_title);
    }

    /**
     * Delegates to the shared static helper with the "none" level.
     */
    @Override
    protected final boolean checkAccess() {
        return permissionHelper.isEnabled(this, "none");
    }

    @Override
    protected final void setContentLayout() {
        setContentView(R.layout.audio_main);
    }

    /**
     * After the base refresh, a content ad is loaded into this screen's own ad container.
     */
    @Override
    public final void refreshAds() {
        super.refreshAds();
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * With -1 the accent comes from the text colour of the toolbar theme, when that theme resolves
     * to a nonzero resource; any other value is used as given. It then derives the tint and
     * recolours every control that exists.
     */
    private void applyColors(int accentColor) {
        // -1 means no explicit accent color: derive it from the toolbar theme
        if (accentColor == -1) {
            int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                // this.accentColor changes only when the theme resolves; otherwise the earlier
                // value, possibly the starting one, stays in use.
                accentColor = ThemeUtils.getTextColor(ThemeUtils.wrapTheme(this, toolbarTheme));
                this.accentColor = accentColor;
            }
        } else {
            this.accentColor = accentColor;
        }

        // The tint starts equal to the accent and becomes the theme's secondary text colour,
        // computed from the accent, when a toolbar theme exists.
        this.tintColor = this.accentColor;
        int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            this.tintColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.wrapTheme(this, toolbarTheme), this.accentColor);
        }

        ImageView playImageView = (ImageView) findViewById(R.id.play);
        if (playImageView != null) {
            playImageView.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseImageView = (ImageView) findViewById(R.id.pause);
        if (pauseImageView != null) {
            pauseImageView.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
        }
        TextView titleTextView = (TextView) findViewById(R.id.track_title);
        if (titleTextView != null) {
            titleTextView.setTextColor(this.accentColor);
        }
        TextView currentTimeTextView = (TextView) findViewById(R.id.time_current);
        if (currentTimeTextView != null) {
            currentTimeTextView.setTextColor(this.accentColor);
        }
        ImageView prevImageView = (ImageView) findViewById(R.id.prev);
        if (prevImageView != null) {
            prevImageView.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView nextImageView = (ImageView) findViewById(R.id.next);
        if (nextImageView != null) {
            nextImageView.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView shuffleIndicatorImageView = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffleIndicatorImageView != null) {
            shuffleIndicatorImageView.setColorFilter(this.tintColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeatIndicatorImageView = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatIndicatorImageView != null) {
            repeatIndicatorImageView.setColorFilter(this.tintColor, PorterDuff.Mode.SRC_IN);
        }
        TextView totalTimeTextView = (TextView) findViewById(R.id.time_total);
        if (totalTimeTextView != null) {
            totalTimeTextView.setTextColor(this.accentColor);
        }
    }

    /**
     * Request code 50 comes back from the system settings screen opened by
     * requestSettingsPermission. If the permission was granted, the saved action goes on to the
     * storage-permission step; if not, it is dropped. Other codes go straight to the base class.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 50) {
            if (canWriteSettings()) {
                // Both pending values must still be set, since a cancelled dialog may have cleared
                // them meanwhile.
                if (!(this.pendingRequestCode == -1 || this.pendingTrackIndex == -1)) {
                    ensureWritePermission(this.pendingRequestCode, this.pendingTrackIndex);
                }
            } else {
                this.pendingRequestCode = -1;
                this.pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Dispatches on the view id: transport buttons send intents to the bound service, and the two
     * indicators cycle shuffle and repeat modes. With no service bound, play, pause and stop do
     * nothing.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            Intent intent;
            int id = view.getId();
            if (id == R.id.play) {
                if (this.audioService != null) {
                    // Hands the service this screen's playlist before playing, so pressing play
                    // always plays this list even if the service held another.
                    this.audioService.setPlaylist(this.playlist);
                    this.audioService.startIndex = 0;

                    intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
                    // Starts at the playlist's current index, or 0 when there is no playlist.
                    intent.putExtra("com.belnorex.bible.king.james.extra.TRACK_INDEX", this.playlist != null ? this.playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.belnorex.bible.king.james.extra.PLAYER_TYPE", 0);
                    startService(intent);

                    buildEventName();
                    getString(R.string.Audio177999_activity_title);
                    Analytics.trackEvent("Audio", "Play", "Audio177999");
                }
            } else if (id == R.id.pause) {
                if (this.audioService != null) {
                    intent = new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.stop) {
                if (this.audioService != null) {
                    intent = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.prev) {
                // When the service holds this playlist the service moves back; otherwise only the
                // local cursor moves, and the list is redrawn so the highlighted row follows it
                // without starting playback.
                if (isPlayingThisPlaylist()) {
                    intent = new Intent(this.audioService.getPreviousAction(), null, this, this.audioService.getClass());
                    startService(intent);
                } else if (this.playlist != null) {
                    this.playlist.previous();
                    RecyclerView.Adapter a = this.recyclerView.getAdapter();
                    if (a != null) {
                        a.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.next) {
                // Same split as previous: service command when this playlist is active, a manual
                // local advance otherwise, or an error toast with no playlist.
                if (this.audioService != null && isPlayingThisPlaylist()) {
                    intent = new Intent(this.audioService.getNextAction(), null, this, this.audioService.getClass());
                    startService(intent);

                } else if (this.playlist != null) {
                    this.playlist.next(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter a = this.recyclerView.getAdapter();
                    if (a != null) {
                        a.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.indicator_shuffle) {
                // Any mode other than SEQUENTIAL counts as on, so the toggle turns it off.
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                // Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, each step announced by
                // its own toast.
                switch (getRepeatMode()) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        return;
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        return;
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        return;
                    default:
                        return;
                }
            }
        }
    }

    /**
     * The group id selects the action and the item id carries the playlist index, as set by
     * onCreateItemContextMenu; handled groups return true, unknown ones go to the base class.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        // An item id of -1 carries no track index, so the base class handles it.
        if (itemId == -1) {
            return super.onContextItemSelected(item);
        }

        AudioItem audioItem;
        Intent intent;
        switch (item.getGroupId()) {
            case 1:
                // For each sound type the system-settings permission is needed first; only when it
                // is held does the storage permission step run.
                if (this.ringtoneAllowed) {
                    if (canWriteSettings()) {
                        ensureWritePermission(1, itemId);
                    } else {
                        requestSettingsPermission(1, itemId);
                    }
                }
                break;
            case 2:
                if (this.notificationAllowed) {
                    if (canWriteSettings()) {
                        ensureWritePermission(2, itemId);
                    } else {
                        requestSettingsPermission(2, itemId);
                    }
                }
                break;
            case 3:
                if (this.alarmAllowed) {
                    if (canWriteSettings()) {
                        ensureWritePermission(3, itemId);
                    } else {
                        requestSettingsPermission(3, itemId);
                    }
                }
                break;
            case 4:
                // Builds a plain-text SEND intent for the chosen item; a missing playlist or item
                // shows an error toast and no intent is started.
                if (this.shareAllowed) {
                    intent = null;
                    String text = "";
                    int messageId = 0;
                    if (this.playlist != null) {
                        audioItem = this.playlist.getItem(itemId);
                        if (audioItem != null) {
                            text = buildNowPlayingText(audioItem);
                            if (text.length() == 0) {
                                text = getString(R.string.listening_to, AdGate.getTitle(this, this.lastPlayedIndex));
                            }
                            intent = new Intent("android.intent.action.SEND");
                            intent.setType("text/plain");
                            intent.putExtra("android.intent.extra.TEXT", text);
                        } else {
                            messageId = R.string.error_could_not_get_selected_item;
                        }
                    } else {
                        messageId = R.string.error_no_playlist;
                    }
                    if (messageId != 0) {
                        Toast.makeText(this, messageId, Toast.LENGTH_LONG).show();
                    }
                    if (intent != null) {
                        startActivity(intent);
                    }
                }
                break;
            case 6:
                if (this.playlist != null) {
                    audioItem = this.playlist.getItem(itemId);
                    if (audioItem != null) {
                        this.pendingItem = audioItem;
                        showDialog(3);
                    }
                }
                break;
            // Downloads the track and starts it when the download completes: a PLAY intent for
            // AudioService is wrapped in a PendingIntent and passed as the autoplay action. Live
            // streams and items that cannot be downloaded are skipped.
            case 11:
                if (this.playlist != null) {
                    audioItem = this.playlist.getItem(itemId);
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                        PendingIntent playIntent;
                        // Each PendingIntent gets its own request code from IdGenerator.next,
                        // since PendingIntents that differ only in extras but share a request code
                        // would be matched to the same one by the system.
                        int intentCode = IdGenerator.next();
                        Playlist playlist = this.playlist;
                        String title = audioItem.title;
                        intent = new Intent("com.belnorex.bible.king.james.audio.action.PLAY", null, this, AudioService.class);
                        intent.putExtra("com.belnorex.bible.king.james.extra.TRACK_INDEX", itemId);
                        intent.putExtra("com.belnorex.bible.king.james.extra.PLAYER_TYPE", 0);
                        if (playlist != null) {
                            intent.putExtra("com.belnorex.bible.king.james.extra.PLAYLIST_ID", playlist.id);
                        }
                        // The manager prefix and the playlist-load PendingIntent travel with the
                        // play intent, so the service has what it needs to load this playlist
                        // itself.
                        intent.putExtra("com.belnorex.bible.king.james.extra.PLAYLIST_MANAGER_PREFIX", Audio177999_PlaylistManager.getPrefix());
                        if (!(title == null || title.isEmpty())) {
                            intent.putExtra("com.belnorex.bible.king.james.extra.TITLE", title);
                        }
                        Intent loadIntent = Audio177999_PlaylistManager.createLoadIntent(this, "Audio177999_playlist.json");
                        intent.putExtra("com.belnorex.bible.king.james.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
                        playIntent = PendingIntent.getService(this, intentCode, intent, 0);
                        if (playIntent == null) {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            break;
                        } else if (this.audioCacheService != null) {
                            this.audioCacheService.startDownload(audioItem.uri, false, true, playIntent);
                        } else {
                            intent = new Intent("com.belnorex.bible.king.james.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.belnorex.bible.king.james.extra.FROM_URI", audioItem.uri);
                            intent.putExtra("com.belnorex.bible.king.james.extra.AUTOPLAY", true);
                            intent.putExtra("com.belnorex.bible.king.james.extra.AUTOPLAY_INTENT", playIntent);
                            startService(intent);
                        }
                        buildEventName();
                        getString(R.string.Audio177999_activity_title);
                        Analytics.trackEvent("Audio", "Play", "Audio177999");
                    }
                }
                break;
            // Downloads without autoplay, using the bound service or, when unbound, an intent;
            // live streams are skipped.
            case 12:
                if (this.playlist != null) {
                    audioItem = this.playlist.getItem(itemId);
                    if (audioItem != null && audioItem.isDownloadable()) {
                        if (audioItem.type.isLiveStream()) {
                            break;
                        } else if (this.audioCacheService != null) {
                            this.audioCacheService.download(audioItem.uri);
                            break;
                        } else {
                            intent = new Intent("com.belnorex.bible.king.james.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.belnorex.bible.king.james.extra.FROM_URI", audioItem.uri);
                            intent.putExtra("com.belnorex.bible.king.james.extra.AUTOPLAY", false);
                            startService(intent);
                            break;
                        }
                    }
                }
                break;
            // Cancelling needs the bound cache service; with no binding nothing happens.
            case 13:
                if (!(this.playlist == null || this.audioCacheService == null)) {
                    audioItem = this.playlist.getItem(itemId);
                    if (audioItem != null) {
                        this.audioCacheService.cancelDownload(audioItem.uri);
                    }
                }
                break;
            case 14:
            case 15:
                playTrack(itemId);
                buildEventName();
                getString(R.string.Audio177999_activity_title);
                Analytics.trackEvent("Audio", "Play", "Audio177999");
                break;
            // Pauses only when the service holds this playlist and the chosen row is its current
            // track; autoresume is turned off first.
            case 16:
                if (!(this.audioService == null || this.playlist == null || !this.playlist.isSamePlaylist(this.audioService.getPlaylist()) || !this.playlist.isCurrentIndex(itemId))) {
                    this.audioService.startIndex = 0;
                    this.audioService.setAutoResume(false);

                    intent = new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass());
                    startService(intent);
                }
                break;
            // Same guard as pause: stops only the current track of this playlist.
            case 17:
                if (!(this.audioService == null || this.playlist == null || !this.playlist.isSamePlaylist(this.audioService.getPlaylist()) || !this.playlist.isCurrentIndex(itemId))) {
                    this.audioService.startIndex = 0;
                    this.audioService.setAutoResume(false);

                    intent = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
                    startService(intent);
                }
                break;
            // For the current track of this playlist it seeks to the start and resets the cached
            // size; for any other track it only resets the cached size, which needs the cache
            // service. The list is redrawn when something changed.
            case 18:
                if (!(this.audioService == null || this.playlist == null)) {
                    boolean needDataUpdate = false;
                    if (this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
                        this.audioService.startIndex = 0;
                        this.audioService.setAutoResume(false);
                        this.audioService.seekTo(0);
                        if (this.audioCacheService != null) {
                            this.audioCacheService.setItemSize(this.playlist.getUri(itemId), 0);
                        }

                        needDataUpdate = true;
                    } else if (this.audioCacheService != null) {
                        this.audioCacheService.setItemSize(this.playlist.getUri(itemId), 0);
                        needDataUpdate = true;
                    }
                    if (needDataUpdate) {
                        RecyclerView.Adapter a = this.recyclerView.getAdapter();
                        if (a != null) {
                            a.notifyDataSetChanged();
                            break;
                        }
                    }
                }
                break;
            // Deletes the cached copy through the bound service, or by intent when it is not
            // bound.
            case 19:
                if (this.playlist != null) {
                    audioItem = this.playlist.getItem(itemId);
                    if (audioItem != null) {
                        if (this.audioCacheService != null) {
                            this.audioCacheService.deleteItem(audioItem.uri);
                        } else {
                            intent = new Intent("com.belnorex.bible.king.james.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.belnorex.bible.king.james.extra.FROM_URI", audioItem.uri);
                            startService(intent);
                        }

                    }
                }
                break;
            default:
                return super.onContextItemSelected(item);
        }
        return true;
    }

    /**
     * Inflates the controls, wires click listeners, sets up the list, restores saved state, then
     * either waits for the playlist manager, asks it to load, or builds the playlist directly from
     * resource arrays, and finally applies colours.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
        setActivityTitle(R.string.Audio177999_activity_title);
        boolean restoringTrackInfo = false;
        // The controls layout lives in a ViewStub, so it must be inflated before any control can
        // be found; if inflation yields nothing the stub is hidden.
        ViewStub viewStub = (ViewStub) findViewById(R.id.music_controls);
        if (viewStub != null) {
            viewStub.setLayoutResource(R.layout.music_controls);
            // With View.NO_ID the inflated root keeps the id given in its own layout.
            viewStub.setInflatedId(View.NO_ID);
            if (viewStub.inflate() == null) {
                viewStub.setVisibility(View.GONE);
            }
        }

        if (this.playButton == null) {
            this.playButton = (ImageButton) findViewById(R.id.play);
        }
        if (this.playButton != null) {
            this.playButton.setOnClickListener(this);
        }
        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (this.pauseButton != null) {
            this.pauseButton.setOnClickListener(this);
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

        this.recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // Fixed size lets the RecyclerView skip relayout of itself when only row contents change.
        this.recyclerView.setHasFixedSize(true);
        this.layoutManager = new LinearLayoutManager(this);
        this.recyclerView.setLayoutManager(this.layoutManager);
        // Restores the track-info state and the menu flags, and shows the saved title right away
        // rather than waiting for the service.
        if (savedInstanceState != null) {
            // restoringTrackInfo records that the track-info dialog, or its loading step, was active
            // before recreation.
            restoringTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            this.showingTrackInfo = restoringTrackInfo;
            this.lastBadHtml = savedInstanceState.getString("LastBad7Html");

            this.pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (this.pendingItem != null) {
                restoringTrackInfo = true;
            }
            this.trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            this.trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            this.trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            this.trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            this.trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            this.trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            this.trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            this.trackTitle = savedInstanceState.getString("StatusText");
            if (this.trackTitle != null) {
                setTrackTitle(this.trackTitle);
            }
            this.startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            this.needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            this.playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();
        // AutoPlayTrack is read only on a fresh launch, so a rotation does not start the same
        // track again.
        if (intent != null && savedInstanceState == null) {
            this.autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        this.autoPlayPending = false;
        // While the manager is already loading or expanding, no new request is made: on a fresh
        // launch only the flags are set, and the spinner starts when it is expanding. Results
        // arrive through PlaylistManagerReceiver.
        if (Audio177999_PlaylistManager.isLoadingOrExpanding(this)) {
            if (savedInstanceState == null) {
                boolean expandable = Playlist.isExpandable(this, R.array.Audio177999_track_types, R.array.Audio177999_track_files);
                this.playlistExpandable = expandable;
                this.needRefreshAction = expandable;
            }
            if (Audio177999_PlaylistManager.isExpanding(this)) {
                startProgress();
            }
        } else {
            this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio177999_track_types, R.array.Audio177999_track_files);
            if (this.playlistExpandable) {
                this.needRefreshAction = true;
                // Asks for the saved playlist with a maximum age of 86400000 ms, which is 24
                // hours, or with 0 when the track-info dialog is being restored.
                loadPlaylist(!this.showingTrackInfo && !restoringTrackInfo ? 86400000L : 0L);
            } else {
                // A playlist that is not expandable is built directly from the four resource
                // arrays with the stored shuffle and repeat modes, and shown at once.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.id = "Audio177999/playlist_121";
                expander = expander.addTracks(this, R.array.Audio177999_track_files, R.array.Audio177999_track_titles, R.array.Audio177999_track_descriptions, R.array.Audio177999_track_types);
                expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
                expander.shuffleMode = getShuffleMode();
                expander.repeatMode = getRepeatMode();
                expander.ownerClass = getClass().getName();
                this.playlist = expander.build();
                refreshList();
            }
        }
        // Stream 3 is the platform's music stream, so hardware volume keys adjust media volume on
        // this screen.
        setVolumeControlStream(3);
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        Display display = ((WindowManager) getSystemService("window")).getDefaultDisplay();
        if (display != null) {
            this.rotation = display.getRotation();
        }
        // -1 makes applyColors derive the accent from the toolbar theme.
        applyColors(-1);
    }

    /**
     * Builds the long-press menu for a valid index only; each entry's group id picks the action in
     * onContextItemSelected and its item id is the playlist index.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int index) {
        if (this.playlist != null && this.playlist.isValidIndex(index)) {
            AudioItem audioItem = this.playlist.getItem(index);
            if (audioItem != null) {
                menu.setHeaderTitle(audioItem.title);
                menu.add(6, index, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // The ringtone entry also needs telephony, since setAsSound refuses ringtones on
            // devices without a phone.
            if (this.ringtoneAllowed && hasTelephony()) {
                menu.add(1, index, 0, R.string.audio_context_menu_ringtone);
            }
            if (this.notificationAllowed) {
                menu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
            }
            if (this.alarmAllowed) {
                menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (this.shareAllowed) {
                menu.add(4, index, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Dialog 2 shows track info and dialog 3 shows a loading indicator; both are filled or started
     * in onPrepareDialog, which runs before each display.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        switch (id) {
            case 2:
                // Kept in a field so onPrepareDialog can fill it and onSaveInstanceState can read
                // its scroll position.
                this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this).setTitle(R.string.track_info_dialog_title).setView(this.trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int whichButton) {
                        Audio177999.this.showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        Audio177999.this.showingTrackInfo = false;
                    }
                }).create();
                break;
            case 3:
                dialog = new ProgressDialog(this);
                ((ProgressDialog) dialog).setMessage(getString(R.string.getting_track_info));
                ((ProgressDialog) dialog).setIndeterminate(true);
                ((ProgressDialog) dialog).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        // Cancelling while a lookup runs interrupts it and discards the dialog, so
                        // a late result is not shown and the next request builds a fresh one.
                        if (Audio177999.this.trackInfoLoader != null) {
                            Audio177999.this.trackInfoLoader.cancel(true);
                            Audio177999.this.trackInfoLoader = null;
                            Audio177999.this.pendingItem = null;
                            Audio177999.this.removeDialog(3);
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
     * Inflates the options menu, shows or removes the share action, and keeps the refresh item
     * only when the playlist is expandable, starting a spinner that was requested before the menu
     * existed.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        if (this.showShareAction) {
            MenuItem shareMenuItem = menu.findItem(R.id.share);
            if (shareMenuItem != null) {
                shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                // This repeats the outer check, which is always true at this point.
                if (shareMenuItem != null) {
                    shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        if (this.needRefreshAction) {
            this.refreshMenuItem = menu.findItem(R.id.refresh);
            if (this.startProgressWhenReady) {
                startProgress();
            }
        } else {
            this.refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        // The menu is finished by the base class's createOptionsMenu helper.
        return super.createOptionsMenu(inflater, menu);
    }

    /**
     * Cancels any running track-info lookup so it cannot report back after destruction, and drops
     * the service reference.
     */
    @Override
    public void onDestroy() {
        if (this.trackInfoLoader != null) {
            this.trackInfoLoader.cancel(true);
            this.trackInfoLoader = null;
        }
        this.pendingItem = null;
        this.audioService = null;
        super.onDestroy();
    }

    /**
     * Returns true for handled items; false sends the item to the base class as well. Both shuffle
     * items return false after applying the mode.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean z;
        int id = item.getItemId();
        if (id == R.id.goto_current_track) {
            Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
            z = true;
        } else if (id == R.id.refresh) {
            // The list position is saved before expanding so the rebuilt list can scroll back to
            // it.
            saveListState();
            expandPlaylist();
            buildEventName();
            getString(R.string.Audio177999_activity_title);
            Analytics.trackEvent("Audio", "Refresh", "Audio177999");
            Analytics.logEvent("Audio", "Refresh", null);
            z = true;
        } else if (id == R.id.repeat_mode_off) {
            if (this.playlist != null) {
                setRepeatMode(Playlist.RepeatMode.OFF, null);
                z = true;
            } else {
                z = false;
            }
        } else if (id == R.id.repeat_mode_single) {
            if (this.playlist != null) {
                setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                z = true;
            } else {
                z = false;
            }
        } else if (id == R.id.repeat_mode_all) {
            if (this.playlist != null) {
                setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                z = true;
            } else {
                z = false;
            }
        } else if (id == R.id.share) {
            String text = "";
            // Without a loaded track, the text comes from the local current item, if any; with
            // one, it comes from the service's now-playing text plus the URI for remote items.
            if (this.audioService == null || !this.audioService.hasTrack()) {
                text = (this.playlist == null || this.playlist.getCurrentIndex() == -1) ? "" : buildNowPlayingText(this.playlist.getCurrentItem());
            } else {
                String title = this.audioService.getNowPlayingText();
                // Skips empty text and the no-track placeholder so "listening to" is not built
                // around a non-title.
                if (!(title == null || title.length() <= 0 || title.equals(getString(R.string.no_track)))) {
                    text = getString(R.string.listening_to, title);
                }
                AudioItem audioItem = this.audioService.getCurrentItem();
                if (audioItem != null && audioItem.isRemote()) {
                    if (text.length() > 0) {
                        text = text + " ";
                    }
                    text = text + audioItem.uri;
                }
            }
            // When no text could be built, the fallback uses AdGate.getTitle with lastPlayedIndex.
            if (text.length() == 0) {
                text = getString(R.string.listening_to, AdGate.getTitle(this, this.lastPlayedIndex));
            }
            Intent intent = new Intent("android.intent.action.SEND");
            intent.setType("text/plain");
            intent.putExtra("android.intent.extra.TEXT", text);
            startActivity(intent);
            z = true;
        } else if (id == R.id.shuffle_mode_off) {
            setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
            z = false;
        } else if (id == R.id.shuffle_mode_on) {
            setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
            z = false;
        } else if (id == R.id.stop) {
            if (this.audioService != null) {
                Intent intent = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
                startService(intent);
            }
            z = true;
        } else {
            z = false;
        }
        return z || super.onOptionsItemSelected(item);
    }

    /**
     * Saves the scroll position and current track whenever the screen leaves the foreground.
     */
    @Override
    public void onPause() {
        super.onPause();
        saveListState();
        this.retainingInstance = false;
    }

    /**
     * For dialog 2 each section is shown only when its text is non-empty; for dialog 3 the
     * background lookup for pendingItem starts here, chosen by item kind.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == 2) {
            if (this.showingTrackInfo && this.trackInfoView != null) {
                TextView textView = (TextView) this.trackInfoView.findViewById(R.id.title_text);
                if (textView != null) {
                    // A missing or empty title falls back to the no-title string, so the title
                    // line is never blank.
                    if (this.trackInfoTitle == null || this.trackInfoTitle.length() <= 0) {
                        textView.setText(getString(R.string.track_has_no_title));
                    } else {
                        textView.setText(this.trackInfoTitle);
                    }
                }

                // Each section is a heading, a divider line and a text view; all three are shown
                // together or hidden with GONE so empty sections take no space. The same pattern
                // repeats for album, year, stream statistics and description.
                View heading = this.trackInfoView.findViewById(R.id.artist_heading);
                View line = this.trackInfoView.findViewById(R.id.artist_line);
                TextView tv = (TextView) this.trackInfoView.findViewById(R.id.artist_text);
                if (this.trackInfoArtist != null && this.trackInfoArtist.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (tv != null) {
                        tv.setText(this.trackInfoArtist);
                        tv.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (tv != null) {
                        tv.setVisibility(View.GONE);
                    }
                }

                heading = this.trackInfoView.findViewById(R.id.album_heading);
                line = this.trackInfoView.findViewById(R.id.album_line);
                tv = (TextView) this.trackInfoView.findViewById(R.id.album_text);
                if (this.trackInfoAlbum != null && this.trackInfoAlbum.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (tv != null) {
                        tv.setText(this.trackInfoAlbum);
                        tv.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (tv != null) {
                        tv.setVisibility(View.GONE);
                    }
                }

                heading = this.trackInfoView.findViewById(R.id.year_heading);
                line = this.trackInfoView.findViewById(R.id.year_line);
                tv = (TextView) this.trackInfoView.findViewById(R.id.year_text);
                if (this.trackInfoYear != null && this.trackInfoYear.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (tv != null) {
                        tv.setText(this.trackInfoYear);
                        tv.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (tv != null) {
                        tv.setVisibility(View.GONE);
                    }
                }

                heading = this.trackInfoView.findViewById(R.id.shoutcast_heading);
                line = this.trackInfoView.findViewById(R.id.shoutcast_line);
                tv = (TextView) this.trackInfoView.findViewById(R.id.shoutcast_text);
                if (this.trackInfoShoutcast != null && this.trackInfoShoutcast.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (tv != null) {
                        tv.setText(this.trackInfoShoutcast);
                        tv.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (tv != null) {
                        tv.setVisibility(View.GONE);
                    }
                }

                heading = this.trackInfoView.findViewById(R.id.description_heading);
                line = this.trackInfoView.findViewById(R.id.description_line);
                tv = (TextView) this.trackInfoView.findViewById(R.id.description_text);
                if (this.trackInfoDescription != null && this.trackInfoDescription.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (tv != null) {
                        tv.setText(this.trackInfoDescription);
                        tv.setVisibility(View.VISIBLE);
                        // The scroll is posted so it runs after layout, when the description's
                        // height is known and the saved offset can be reached.
                        final ScrollView scrollView = (ScrollView) this.trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            scrollView.post(new Runnable() {
                                @Override
                                public final void run() {
                                    scrollView.scrollTo(0, Audio177999.this.trackInfoScrollY);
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
                    if (tv != null) {
                        tv.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == 3) {
            // Dialog 3 starts the lookup. Live streams fetch stream metadata unless their URI
            // matches lastBadHtml, in which case info is shown at once with empty metadata; assets
            // and other items read tags with their own task.
            final AudioItem audioItem = this.pendingItem;
            if (audioItem != null) {
                if (audioItem.type.isLiveStream()) {
                    if (isNewHtml(audioItem.uri)) {
                        this.pendingItem = audioItem;
                        MetadataLoader loader = new MetadataLoader(new Audio177999$16(this, audioItem));
                        this.trackInfoLoader = loader;
                        loader.execute(new String[]{audioItem.uri});
                        return;
                    }
                    showTrackInfo(audioItem, TrackMetadata2.empty());
                    return;
                }
                this.pendingItem = audioItem;
                MetadataCallback receiver = new Audio177999$17(this, audioItem);

                // Assets are opened by path within the playlist folder; for example folder "audio"
                // with URI "a.mp3" opens "audio/a.mp3", and an empty or null folder uses the URI
                // alone.
                if (audioItem.isAsset()) {
                    AssetInfoTask assetInfoTask = new AssetInfoTask(receiver);
                    this.trackInfoLoader = assetInfoTask;
                    try {
                        String str = audioItem.uri;
                        String folder = this.playlist != null ? this.playlist.folder : null;
                        String path = folder != null && !"".equals(folder) ? folder + "/" + str : str;
                        assetInfoTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                        return;
                    } catch (IOException e) {
                        e.printStackTrace();
                        this.trackInfoLoader = null;
                        this.pendingItem = null;
                        if (this.mainHandler != null) {
                            this.mainHandler.post(new Audio177999$18(this, audioItem));
                        }
                        return;
                    }
                }
                // Items that are neither live streams nor assets are read by URI in a
                // StreamInfoTask.
                StreamInfoTask streamInfoTask = new StreamInfoTask(receiver);
                this.trackInfoLoader = streamInfoTask;
                streamInfoTask.execute(new String[]{audioItem.uri});
                return;
            }
            // With no pending item the follow-up is posted through Audio177999$19 and the failure
            // is logged.
            if (this.mainHandler != null) {
                this.mainHandler.post(new Audio177999$19(this));
            }
            Analytics.logEvent("Audio", "Show Track Info", "Error (AudioItem null)");
        }
    }

    /**
     * Ticks the shuffle and repeat submenu entries that match the current modes before the menu
     * opens.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem item = menu.findItem(R.id.shuffle_mode);
        if (item != null) {
            SubMenu subMenu = item.getSubMenu();
            if (subMenu != null) {
                item = subMenu.findItem(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }
        item = menu.findItem(R.id.repeat_mode);
        if (item != null) {
            SubMenu subMenu = item.getSubMenu();
            if (subMenu != null) {
                // Defaults to the off entry if the mode matches no case.
                int menuItem = R.id.repeat_mode_off;
                switch (getRepeatMode()) {
                    case OFF:
                        menuItem = R.id.repeat_mode_off;
                        break;
                    case ONE_TRACK:
                        menuItem = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        menuItem = R.id.repeat_mode_all;
                        break;
                }
                item = subMenu.findItem(menuItem);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * A first grant result of 0 is PERMISSION_GRANTED. Codes 1 to 3 set the pending track as
     * ringtone, notification or alarm, code 3 using type 4. The pending state is cleared
     * afterwards for every code, including ones passed to the base class.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == 0) {
                    setAsSound(this.pendingTrackIndex, 1);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == 0) {
                    setAsSound(this.pendingTrackIndex, 2);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == 0) {
                    setAsSound(this.pendingTrackIndex, 4);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        this.pendingRequestCode = -1;
        this.pendingTrackIndex = -1;
    }

    /**
     * For an expandable playlist, returning to the screen re-expands when the manager's saved
     * status is EXPANDED, or reloads a saved playlist no older than 24 hours when it is SAVED.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (this.playlistExpandable) {
            AdManager.refresh();

            PlaylistStatus status = Audio177999_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Marks that the activity is being recreated for a configuration change; onPause resets the
     * mark.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        this.retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Saves the track-info state, menu flags and title; the pending item is stored only when
     * present, and its presence alone makes onCreate treat the restore as a track-info restore.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (this.pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", this.pendingItem);
        }
        outState.putString("LastBad7Html", this.lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
        if (this.showingTrackInfo && this.trackInfoView != null) {
            View scrollView = this.trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                // The scroll offset is read from the live view, and only while the dialog is
                // showing, so a stale offset is not saved.
                this.trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", this.trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", this.trackInfoTitle);
        outState.putString("TrackInfoAlbum", this.trackInfoAlbum);
        outState.putString("TrackInfoArtist", this.trackInfoArtist);
        outState.putString("TrackInfoYear", this.trackInfoYear);
        outState.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
        outState.putString("TrackInfoDescription", this.trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", this.startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", this.needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
        outState.putString("StatusText", this.trackTitle);
    }

    /**
     * Binds the audio service unless a bind is done or pending, binds the cache service when not
     * bound, registers the three receivers, then syncs the controls; onStop undoes each step.
     */
    @Override
    public void onStart() {
        super.onStart();
        // Reread on every start so a preference changed elsewhere takes effect.
        playerType = PodcastPreferences.getPlayerType(this);

        if (!(this.serviceBound || this.bindRequested)) {
            this.bindRequested = true;
            // The START action with player type 0 is the intent bound to.
            Intent intent = new Intent("com.belnorex.bible.king.james.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.belnorex.bible.king.james.extra.PLAYER_TYPE", 0);
            // Binding creates the service if needed.
            bindService(intent, this.audioServiceConnection, Context.BIND_AUTO_CREATE);
        }
        if (!this.cacheBound) {
            bindService(new Intent(this, AudioCacheService.class), this.cacheServiceConnection, Context.BIND_AUTO_CREATE);
        }
        if (this.audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.belnorex.bible.king.james.broadcast.STATE_CHANGED");
            filter.addAction("com.belnorex.bible.king.james.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.belnorex.bible.king.james.broadcast.POSITION_CHANGED");
            filter.addAction("com.belnorex.bible.king.james.broadcast.TRACK_CHANGED");
            filter.addAction("com.belnorex.bible.king.james.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            this.audioServiceReceiver = new AudioServiceReceiver();
            if (this.audioServiceReceiver != null) {
                this.broadcastManager.registerReceiver(this.audioServiceReceiver, filter);
            }
        }
        if (this.setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.belnorex.bible.king.james.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.belnorex.bible.king.james.SetRingtoneService.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            this.setRingtoneReceiver = new SetRingtoneReceiver();
            if (this.setRingtoneReceiver != null) {
                this.broadcastManager.registerReceiver(this.setRingtoneReceiver, filter);
            }
        }
        if (this.playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter("com.belnorex.bible.king.james.Audio177999.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.belnorex.bible.king.james.Audio177999.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.belnorex.bible.king.james.Audio177999.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.belnorex.bible.king.james.Audio177999.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.belnorex.bible.king.james.Audio177999.PlaylistManager.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            this.playlistManagerReceiver = new PlaylistManagerReceiver();
            if (this.playlistManagerReceiver != null) {
                this.broadcastManager.registerReceiver(this.playlistManagerReceiver, filter);
            }
        }

        updateControls();
    }

    /**
     * Saves an expandable playlist unless the manager is already saving or expanding, cancels the
     * cache task, unbinds both services, unregisters receivers, stops the blink and spinner, and
     * drops view references so onStart starts fresh.
     */
    @Override
    public void onStop() {
        super.onStop();
        if (this.playlistExpandable && !Audio177999_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        if (this.cacheTask != null) {
            this.cacheTask.cancel(true);
            this.cacheTask = null;
        }

        // Unbinds also while the bind is still pending, since a bindService call must be matched
        // by unbindService even if the connection never arrived.
        if (this.serviceBound || this.bindRequested) {
            unbindService(this.audioServiceConnection);
            this.serviceBound = false;
            // bindRequested is reset only here, after a completed or pending bind.
            this.bindRequested = false;
        }
        if (this.cacheBound) {
            unbindService(this.cacheServiceConnection);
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
        stopBlink();
        this.trackTitleView = null;
        this.seekBar = null;
        stopProgress();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * The stored preference wins; loadRepeatMode returns OFF when nothing is stored, so the
     * playlist and service are only asked when getPrefs returns null.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode mode = loadRepeatMode();
        if (mode != null) {
            return mode;
        }
        if (this.playlist != null) {
            return this.playlist.repeatMode;
        }
        if (this.audioService != null) {
            return this.audioService.getRepeatMode();
        }
        return Playlist.RepeatMode.OFF;
    }

    /**
     * Same order as getRepeatMode, with SEQUENTIAL as the stored default and the final fallback.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode mode = loadShuffleMode();
        if (mode != null) {
            return mode;
        }
        if (this.playlist != null) {
            return this.playlist.shuffleMode;
        }
        if (this.audioService != null) {
            return this.audioService.getShuffleMode();
        }
        return Playlist.ShuffleMode.SEQUENTIAL;
    }

    /**
     * One private preferences file holds both REPEAT_MODE and PLAYLIST_MODE.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.belnorex.bible.king.james.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * valueOf throws IllegalArgumentException if the stored name matches no constant.
     */
    private Playlist.RepeatMode loadRepeatMode() {
        SharedPreferences prefs = getPrefs();
        return prefs != null ? Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name())) : null;
    }

    private Playlist.ShuffleMode loadShuffleMode() {
        SharedPreferences prefs = getPrefs();
        return prefs != null ? Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name())) : null;
    }

    private static boolean isExternalStorageMounted() {
        return "mounted".equals(Environment.getExternalStorageState());
    }

    /**
     * Before API level 23 writing system settings needs no runtime grant, so it reports true.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= 23) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    /**
     * A missing TelephonyManager counts as telephony present; only a phone type of NONE reports
     * false.
     */
    private boolean hasTelephony() {
        TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Reads the activity-private preferences written by saveListState, a different file from
     * getPrefs; with nothing saved the list scrolls to row 0.
     */
    private void restoreListPosition() {
        SharedPreferences prefs = getPreferences(0);
        if (prefs != null) {
            int listIndex = prefs.getInt("listIndex", 0);
            if (this.layoutManager != null) {
                this.layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    /**
     * Hands the service the given playlist after carrying over the service's state. When their
     * items differ but both are the same playlist, the current index is taken from the service's
     * current item, matched by item and then by URI. Any other playlist leaves it untouched.
     */
    private void mergePlaylist(Playlist currentPlaylist) {
        if (this.audioService != null && currentPlaylist != null) {
            Playlist servicePlaylist = this.audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepare();
                if (!servicePlaylist.matches(this.playlist)) {
                    int i;
                    if (!servicePlaylist.isSamePlaylist(currentPlaylist)) {
                        return;
                    }
                    int index = servicePlaylist.getCurrentIndex();
                    // The service's own index is used only if it is set and points to the item
                    // actually playing; otherwise the item is searched for. For example, if the
                    // service's index is 4 but its current item now sits at 2 in the new list,
                    // index 2 is used.
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), this.audioService.getCurrentItem())) {
                        AudioItem currentItem = this.audioService.getCurrentItem();
                        if (currentItem != null) {
                            i = currentPlaylist.indexOf(currentItem);
                            if (i == -1) {
                                i = currentPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            i = -1;
                        }
                    } else {
                        i = index;
                    }
                    // An index of -1 or out of range leaves the current index unchanged.
                    if (currentPlaylist.isValidIndex(i)) {
                        currentPlaylist.setCurrentIndex(i);
                    }
                }
                // The player state is copied for any service playlist, matching or not.
                currentPlaylist.playerState = this.audioService.getState();
            }
            this.audioService.setPlaylist(currentPlaylist);
            this.audioService.startIndex = 0;
        }
    }

    /**
     * Stores the first fully visible row, with -1 for no such row saved as 0, and, when there is a
     * playlist, its player state and current track.
     */
    private void saveListState() {
        if (this.layoutManager != null) {
            int listIndex = this.layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == -1) {
                listIndex = 0;
            }
            SharedPreferences prefs = getPreferences(0);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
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

    /**
     * Ignores null and empty text; otherwise a single Toast is reused so each new message replaces
     * the one showing.
     */
    private void showToast(String text) {
        if (text != null && text.length() > 0) {
            if (this.toast == null) {
                this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (this.toast != null) {
                this.toast.setText(text);
                this.toast.show();
            }
        }
    }

    /**
     * The playlist is handed over through a static on the manager before the SAVE intent starts,
     * so the manager reads that object rather than a copy in the intent.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.belnorex.bible.king.james.Audio177999.PlaylistManager.action.SAVE", null, this, Audio177999_PlaylistManager.class);
        intent.putExtra("com.belnorex.bible.king.james.PlaylistManager.extra.FILENAME", "Audio177999_playlist.json");
        Audio177999_PlaylistManager.setLoadedPlaylist(this.playlist);
        startService(intent);
    }

    /**
     * The manager replies with a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast, handled by
     * PlaylistManagerReceiver.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent intent = new Intent("com.belnorex.bible.king.james.Audio177999.PlaylistManager.action.LOAD", null, this, Audio177999_PlaylistManager.class);
        intent.putExtra("com.belnorex.bible.king.james.PlaylistManager.extra.FILENAME", "Audio177999_playlist.json");
        intent.putExtra("com.belnorex.bible.king.james.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    /**
     * Maps the sound types 1, 2 and 4 used by setAsSound to display names; any other value throws
     * IllegalArgumentException.
     */
    private String getSoundTypeName(int type) {
        switch (type) {
            case 1:
                return getString(R.string.ringtone);
            case 2:
                return getString(R.string.notification_sound);
            case 4:
                return getString(R.string.alarm_sound);
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
    }

    /**
     * True when the service holds the same playlist as this screen, whether or not it is playing.
     */
    private boolean isPlayingThisPlaylist() {
        return (this.audioService == null || this.playlist == null || !this.playlist.isSamePlaylist(this.audioService.getPlaylist())) ? false : true;
    }

    private static String buildEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Moves the local cursor, then, when the adapter has the item and a service exists, gives the
     * service this playlist and starts that index. If the service is not yet bound it binds with
     * the same intent and leaves the control update to the connection callback.
     */
    private void playTrack(int index) {
        if (this.playlist != null) {
            this.playlist.setCurrentIndex(index);
        }
        AudioListAdapter adapter = (AudioListAdapter) this.recyclerView.getAdapter();
        AudioItem audioItem = adapter != null ? adapter.getItem(index) : null;
        if (audioItem != null && this.audioService != null) {
            this.audioService.setPlaylist(this.playlist);
            this.audioService.startIndex = 0;
            this.audioService.setAutoResume(false);

            Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
            intent.putExtra("com.belnorex.bible.king.james.extra.TRACK_INDEX", index);
            startService(intent);
            // Cleared so the next title update looks the view up again.
            this.trackTitleView = null;
            if (!this.serviceBound) {
                this.bindRequested = true;
                bindService(intent, this.audioServiceConnection, Context.BIND_AUTO_CREATE);
                return;
            }
            updateControls();
        }
    }

    /**
     * The text is kept in trackTitle even when the view does not exist, so it can be saved and
     * compared later.
     */
    private void setTrackTitle(String title) {
        this.trackTitle = title;
        if (this.trackTitleView == null) {
            this.trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (this.trackTitleView != null) {
            this.trackTitleView.setText(title);
        }
    }

    private void setCurrentTime(String time) {
        if (this.currentTimeView == null) {
            this.currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (this.currentTimeView != null) {
            this.currentTimeView.setText(time);
        }
    }

    /**
     * Stops blinking only when the label has been looked up, and leaves the label visible so it is
     * not stuck hidden.
     */
    private void stopBlink() {
        if (this.blinkTask != null && this.currentTimeView != null) {
            this.blinkTask.stop();
            this.currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Formats title, then artist, album and year in parentheses joined by commas, then the URI for
     * remote items; for example "Psalm 23", artist "Reader", year "2001" gives "Psalm 23 (Reader,
     * 2001)". With no title only the URI is used, and the result is always wrapped in the
     * listening_to string.
     */
    private String buildNowPlayingText(AudioItem item) {
        String text = "";
        String itemTitle;
        if (item != null) {
            itemTitle = item.title;
            if (itemTitle != null && itemTitle.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                if (hasArtist || hasAlbum || hasYear) {
                    text = text + itemTitle + " (";
                    if (hasArtist) {
                        text = text + artist;
                        if (hasAlbum) {
                            text = text + ", " + album;
                        }
                        if (hasYear) {
                            text = text + ", " + year;
                        }
                    } else if (hasAlbum) {
                        text = text + album;
                        if (hasYear) {
                            text = text + ", " + year;
                        }
                    } else if (hasYear) {
                        text = text + year;
                    }
                    text = text + ")";
                } else {
                    text = text + itemTitle;
                }
                if (item.isRemote()) {
                    if (text.length() > 0) {
                        text = text + " ";
                    }
                    text = text + item.uri;
                }
            } else if (item.uri != null && item.uri.length() > 0) {
                text = item.uri;
            }
        }
        return getString(R.string.listening_to, text);
    }

    /**
     * Needs mounted external storage, a playlist and a valid item; live streams are refused, and
     * ringtones need telephony. When all hold, SetRingtoneService gets the item, folder and type,
     * and reports back by broadcast.
     */
    private void setAsSound(int itemIndex, int type) {
        if (isExternalStorageMounted()) {
            if (this.playlist == null) {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                return;
            }
            AudioItem audioItem = null;
            if (this.playlist.isValidIndex(itemIndex)) {
                audioItem = this.playlist.getItem(itemIndex);
            }
            if (audioItem == null) {
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            } else if (audioItem.type.isLiveStream()) {
                Toast.makeText(this, getString(R.string.unable_to_set_live_stream, new Object[]{getSoundTypeName(type)}), Toast.LENGTH_LONG).show();
            } else if (hasTelephony() || type != 1) {
                Intent intent = new Intent(this, SetRingtoneService.class);
                intent.putExtra("com.belnorex.bible.king.james.SetRingtoneService.AUDIO_ITEM", audioItem);
                intent.putExtra("com.belnorex.bible.king.james.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
                intent.putExtra("com.belnorex.bible.king.james.SetRingtoneService.RINGTONE_TYPE", type);
                startService(intent);
            } else {
                Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, new Object[]{getSoundTypeName(type)}), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Gives the manager an empty playlist shell with the id and current modes through the static
     * setter, plus the four resource array ids, and asks it to expand and save; a spinner runs
     * until PLAYLIST_EXPANDED or an expansion error arrives.
     */
    private void expandPlaylist() {
        Intent expandIntent = new Intent("com.belnorex.bible.king.james.Audio177999.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio177999_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.id = "Audio177999/playlist_121";
        expander.expandMode = Playlist.ExpandMode.AUTOMATIC;

        expander.shuffleMode = getShuffleMode();

        expander.repeatMode = getRepeatMode();
        expander.ownerClass = getClass().getName();
        Audio177999_PlaylistManager.setLoadedPlaylist(expander.build());
        expandIntent.putExtra("com.belnorex.bible.king.james.PlaylistManager.extra.FILES_RES_ID", R.array.Audio177999_track_files);

        expandIntent.putExtra("com.belnorex.bible.king.james.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio177999_track_titles);

        expandIntent.putExtra("com.belnorex.bible.king.james.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio177999_track_descriptions);

        expandIntent.putExtra("com.belnorex.bible.king.james.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio177999_track_types);

        expandIntent.putExtra("com.belnorex.bible.king.james.PlaylistManager.extra.FILENAME", "Audio177999_playlist.json");
        expandIntent.putExtra("com.belnorex.bible.king.james.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(expandIntent);
        startProgress();
    }

    /**
     * Creates the adapter on first use, otherwise swaps in the current playlist, restores the
     * scroll position, then handles autoplay when a playlist and service both exist.
     */
    private void refreshList() {
        if (this.recyclerView == null) {
            return;
        }
        if (this.recyclerView.getAdapter() == null) {
            this.recyclerView.setAdapter(new AudioListAdapter(this, this, this, this.playlist, R.layout.audio_list_row_audio177999));
        } else {
            AudioListAdapter adapter = (AudioListAdapter) this.recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(this.playlist);
            }
        }
        restoreListPosition();
        if (this.playlist != null && this.audioService != null) {
            if (this.autoPlayTrack >= 0) {
                boolean isSamePlaylist = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
                // && binds tighter than ||: autoplay starts if the service is stopped, or if it is
                // paused on another playlist. For example, paused on this same playlist does not
                // restart.
                if (this.audioService.isStopped() || this.audioService.isPaused() && !isSamePlaylist) {
                    playTrack(this.autoPlayTrack);
                }
                this.autoPlayTrack = -1;
            } else {
                if (!this.autoPlayPending) {
                    return;
                }
                boolean isSamePlaylist = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
                if (this.audioService.isStopped() || this.audioService.isPaused() && !isSamePlaylist) {
                    playTrack(0);
                }
            }
            // Reached only when a playlist and service exist, so the pending flag is consumed once
            // the decision is made.
            this.autoPlayPending = false;
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!"com.belnorex.bible.king.james.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.belnorex.bible.king.james.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Reacts to the playlist manager: a loaded or expanded playlist replaces the current one with
     * the stored modes applied, is merged with the service and redrawn; a missing playlist
     * triggers expansion; an expansion error stops the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.belnorex.bible.king.james.Audio177999.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                boolean isSamePlaylist;
                // Decided before the swap: true when a service exists and either holds no playlist
                // or holds the same playlist as the screen; for example, with no service bound it
                // is false.
                if (Audio177999.this.audioService == null || (Audio177999.this.audioService.getPlaylist() != null && !Audio177999.this.audioService.getPlaylist().isSamePlaylist(Audio177999.this.playlist))) {
                    isSamePlaylist = false;
                } else {
                    isSamePlaylist = true;
                }

                Playlist.RepeatMode repeatMode = Audio177999.this.getRepeatMode();
                Playlist.ShuffleMode shuffleMode = Audio177999.this.getShuffleMode();
                Playlist currentPlaylist = Audio177999_PlaylistManager.getLoadedPlaylist();

                if (currentPlaylist != null) {
                    Audio177999.this.playlist = currentPlaylist;
                    Audio177999.this.playlist.repeatMode = repeatMode;
                    Audio177999.this.playlist.shuffleMode = shuffleMode;
                    Audio177999.this.mergePlaylist(Audio177999.this.playlist);
                    Audio177999.this.refreshList();
                    Audio177999.this.updateShuffleIndicator(Audio177999.this.getShuffleMode());
                    Audio177999.this.updateRepeatIndicator(Audio177999.this.getRepeatMode());
                    // A freshly loaded playlist is saved straight back, keeping the modes applied
                    // above.
                    Audio177999.this.savePlaylist();

                    if (isSamePlaylist) {
                        Audio177999.this.audioService.setPlaylist(Audio177999.this.playlist);
                        Audio177999.this.audioService.startIndex = 0;
                    }
                    Audio177999.this.updateControls();
                    // Restores the blinking time when the service is paused on this playlist, as
                    // the service connection does.
                    if (Audio177999.this.audioService != null && Audio177999.this.isPlayingThisPlaylist() && Audio177999.this.audioService.getState() == AudioService.PlaybackState.Paused) {
                        if (Audio177999.this.blinkTask != null) {
                            Audio177999.this.blinkTask.start();
                        }
                    }
                }
            } else if ("com.belnorex.bible.king.james.Audio177999.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                Audio177999.this.expandPlaylist();
            } else if ("com.belnorex.bible.king.james.Audio177999.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean isSamePlaylist;
                if (Audio177999.this.audioService == null || (Audio177999.this.audioService.getPlaylist() != null && !Audio177999.this.audioService.getPlaylist().isSamePlaylist(Audio177999.this.playlist))) {
                    isSamePlaylist = false;
                } else {
                    isSamePlaylist = true;
                }
                Playlist.RepeatMode repeatMode = Audio177999.this.getRepeatMode();
                Playlist.ShuffleMode shuffleMode = Audio177999.this.getShuffleMode();
                Playlist currentPlaylist = Audio177999_PlaylistManager.getLoadedPlaylist();
                if (currentPlaylist != null) {
                    Audio177999.this.playlist = currentPlaylist;
                    Audio177999.this.playlist.repeatMode = repeatMode;
                    Audio177999.this.playlist.shuffleMode = shuffleMode;
                    Audio177999.this.mergePlaylist(Audio177999.this.playlist);
                    Audio177999.this.refreshList();
                    Audio177999.this.updateShuffleIndicator(Audio177999.this.getShuffleMode());
                    Audio177999.this.updateRepeatIndicator(Audio177999.this.getRepeatMode());

                    if (isSamePlaylist) {
                        Audio177999.this.audioService.setPlaylist(Audio177999.this.playlist);
                        Audio177999.this.audioService.startIndex = 0;
                    }
                }
                // The spinner stops even if no playlist was handed back.
                Audio177999.this.stopProgress();
            } else if (!"com.belnorex.bible.king.james.Audio177999.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action) && "com.belnorex.bible.king.james.Audio177999.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusName = intent.getStringExtra("com.belnorex.bible.king.james.PlaylistManager.extra.STATUS");
                if (statusName != null) {
                    // valueOf throws IllegalArgumentException if the status name matches no
                    // constant.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusName);

                    switch (status) {
                        case ERROR_EXPANDING:
                            Audio177999.this.stopProgress();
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
     * Mirrors service broadcasts onto the controls, but only while the service holds this
     * playlist, so events from other playlists leave this screen unchanged.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (Audio177999.this.isPlayingThisPlaylist()) {
                if ("com.belnorex.bible.king.james.broadcast.STATE_CHANGED".equals(action)) {
                    String state = intent.getStringExtra("com.belnorex.bible.king.james.extra.STATE");
                    intent.getIntExtra("com.belnorex.bible.king.james.extra.PLAYER_TYPE", 0);
                    switch (AudioService.PlaybackState.valueOf(state)) {
                        // Preparing shows the new title, the pause button and a zeroed position
                        // before playback begins.
                        case Preparing:
                            if (Audio177999.this.audioService != null) {
                                Audio177999.this.setTrackTitle(Audio177999.this.audioService.getNowPlayingText());
                            }
                            Audio177999.this.updatePlayPauseButtons(true);
                            Audio177999.this.stopBlink();
                            if (Audio177999.this.seekBar != null) {
                                Audio177999.this.seekBar.setProgress(0);
                            }
                            Audio177999.this.setCurrentTime("0:00");
                            break;
                        // Playing resyncs everything through updateControls, which also starts the
                        // progress loop.
                        case Playing:
                            Audio177999.this.updateControls();
                            Audio177999.this.updatePlayPauseButtons(true);
                            Audio177999.this.stopBlink();
                            break;
                        case Paused:
                            Audio177999.this.updatePlayPauseButtons(false);
                            if (Audio177999.this.blinkTask != null) {
                                Audio177999.this.blinkTask.start();
                            }
                            break;
                        // Stopped zeroes the position and clears a real title to an empty string
                        // while keeping the no-track placeholder.
                        case Stopped:
                            if (Audio177999.this.seekBar == null) {
                                Audio177999.this.seekBar = (SeekBar) Audio177999.this.findViewById(R.id.seekbar);
                            }
                            if (Audio177999.this.seekBar != null) {
                                Audio177999.this.seekBar.setProgress(0);
                            }
                            Audio177999.this.setCurrentTime("0:00");
                            Audio177999.this.updatePlayPauseButtons(false);
                            Audio177999.this.stopBlink();
                            if (Audio177999.this.trackTitle != null && !Audio177999.this.trackTitle.equals(Audio177999.this.getString(R.string.no_track))) {
                                Audio177999.this.setTrackTitle("");
                            }
                            break;
                        default:
                            break;
                    }
                    // Rows are redrawn after each state change so their playback markers follow
                    // the service.
                    RecyclerView.Adapter a = Audio177999.this.recyclerView.getAdapter();
                    if (a != null) {
                        a.notifyDataSetChanged();
                        return;
                    }
                } else if ("com.belnorex.bible.king.james.broadcast.POSITION_CHANGED".equals(action)) {
                    if (Audio177999.this.seekBar != null) {
                        // A missing position extra counts as 0.
                        int position = intent.getIntExtra("com.belnorex.bible.king.james.extra.SEEK_POSITION", 0);
                        Audio177999.this.seekBar.setProgress(position);
                        Audio177999.this.setCurrentTime(TimeFormatter.format(position));

                    }
                } else if ("com.belnorex.bible.king.james.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    // Empty or missing text shows the no-track placeholder; text that arrives
                    // after a stop while a real title is shown is replaced by an empty string.
                    String text = intent.getStringExtra("com.belnorex.bible.king.james.extra.NOW_PLAYING_TEXT");
                    if (text != null && text.length() != 0) {
                        if (Audio177999.this.audioService != null && Audio177999.this.audioService.getState() == AudioService.PlaybackState.Stopped && Audio177999.this.trackTitle != null && !Audio177999.this.trackTitle.equals(Audio177999.this.getString(R.string.no_track))) {
                            text = "";
                        }
                    } else {
                        text = Audio177999.this.getString(R.string.no_track);
                    }
                    Audio177999.this.setTrackTitle(text);
                } else if (!"com.belnorex.bible.king.james.broadcast.TRACK_CHANGED".equals(action) && "com.belnorex.bible.king.james.broadcast.ERROR".equals(action)) {
                    // An error message replaces the title; a null message leaves the title as it
                    // was.
                    String msg = intent.getStringExtra("com.belnorex.bible.king.james.extra.ERROR_MESSAGE");
                    if (msg != null) {
                        Audio177999.this.setTrackTitle(msg);
                    }
                }
            }
        }
    }

    /**
     * Brings cache entries in line with files on disk, cache settings and the service's playback;
     * it runs once after the cache service connects and returns whether any row needs redrawing.
     */
    final class CacheSyncTask extends AsyncTask<Void, Void, Boolean> {
        Audio177999 activity;

        @Override
        protected final Boolean doInBackground(Void... params) {
            Playlist playlist = this.activity.playlist;
            AudioService audioService = this.activity.audioService;
            boolean updateView = false;
            if (playlist != null && this.activity.audioCacheService != null) {
                boolean keepCachedTracks = CacheSettings.isCacheEnabled();
                boolean autoDownload = CacheSettings.isAutoDownloadEnabled();
                if (audioService != null) {
                    boolean keepCurrent = this.activity.playlist.isSamePlaylist(audioService.getPlaylist());
                    // For another playlist an empty item is used, so isCurrent is false for every
                    // row.
                    AudioItem currentItem = keepCurrent ? audioService.getCurrentItem() : AudioItem.empty();
                    int size = this.activity.playlist.size();
                    for (int index = 0; index < size && !isCancelled(); index++) {
                        AudioItem playlistItem = this.activity.playlist.getItem(index);
                        if (playlistItem != null) {
                            String uri = playlistItem.uri;
                            boolean isCurrent = playlistItem.isSameAs(currentItem);
                            if (this.activity.audioCacheService.isAvailable(uri)) {
                                CacheItem cacheItem = this.activity.audioCacheService.getItem(uri);
                                // A cached flag is dropped when caching is off or its file is
                                // gone; a downloaded entry without the flag gets it when the file
                                // exists, and otherwise falls back to NONE.
                                if (cacheItem.cached) {
                                    if (!(keepCachedTracks && this.activity.isCachedFileAvailable(cacheItem.fileName))) {
                                        this.activity.audioCacheService.setItemFlag(uri, false);
                                        updateView = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (keepCachedTracks && this.activity.isCachedFileAvailable(cacheItem.fileName)) {
                                        this.activity.audioCacheService.setItemFlag(uri, true);
                                    } else {
                                        this.activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                    updateView = true;
                                }
                                CacheItem.CacheState state = cacheItem.state;
                                // With auto-download on, queued entries start downloading,
                                // skipping live streams and items that cannot be downloaded.
                                if (autoDownload && state == CacheItem.CacheState.QUEUED) {
                                    if (playlistItem.isDownloadable() && !playlistItem.type.isLiveStream()) {
                                        this.activity.audioCacheService.download(playlistItem.uri);
                                    }
                                } else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) && (!keepCurrent || !isCurrent)) {
                                    this.activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
                                    updateView = true;
                                }
                            }
                            // The current item's entry is set from the player: STREAMING or
                            // PLAYING while playing, PAUSED while paused, and left unchanged in
                            // any other state.
                            if (keepCurrent && isCurrent) {
                                CacheItem.CacheState state;
                                if (audioService.isPlaying()) {
                                    state = audioService.isStreaming() ? CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING;
                                } else {
                                    if (!audioService.isPaused()) {
                                        continue;
                                    }
                                    state = CacheItem.CacheState.PAUSED;
                                }
                                this.activity.audioCacheService.setItemStatus(uri, state);
                                updateView = true;
                            }
                        }
                    }
                } else {
                    int size = this.activity.playlist.size();
                    for (int index = 0; index < size && !isCancelled(); index++) {
                        AudioItem playlistItem = this.activity.playlist.getItem(index);
                        if (playlistItem != null) {
                            String uri = playlistItem.uri;
                            if (this.activity.audioCacheService.isAvailable(uri)) {
                                CacheItem cacheItem = this.activity.audioCacheService.getItem(uri);
                                if (cacheItem.cached) {
                                    if (keepCachedTracks && this.activity.isCachedFileAvailable(cacheItem.fileName)) {
                                        continue;
                                    }
                                    this.activity.audioCacheService.setItemFlag(uri, false);
                                } else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (keepCachedTracks && this.activity.isCachedFileAvailable(cacheItem.fileName)) {
                                        this.activity.audioCacheService.setItemFlag(uri, true);
                                    } else {
                                        this.activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                }
                                updateView = true;
                            }
                        }
                    }
                }
            } else if (this.activity.playlist != null) {
                AudioCacheService service = this.activity.audioCacheService;
            }
            return updateView;
        }

        @Override
        protected final void onCancelled() {
        }

        /**
         * Runs on the main thread and redraws the list only for a completed task that changed
         * something.
         */
        @Override
        protected final void onPostExecute(Boolean result) {
            if (!isCancelled() && result.booleanValue() && this.activity.recyclerView != null) {
                RecyclerView.Adapter adapter = this.activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * On connection it stores the service, syncs controls and blink, then exchanges playlists: an
     * empty service gets this screen's list, a service holding the same playlist has its object
     * adopted by the screen, and a service on another playlist is left alone. Pending autoplay is
     * then started.
     */
    private class AudioServiceConnection implements ServiceConnection {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder binder) {
            Audio177999.this.audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
            Audio177999.this.serviceBound = true;
            Audio177999.this.updateControls();
            if (Audio177999.this.audioService != null && Audio177999.this.isPlayingThisPlaylist() && Audio177999.this.audioService.getState() == AudioService.PlaybackState.Paused) {
                if (Audio177999.this.blinkTask != null) {
                    Audio177999.this.blinkTask.start();
                }
            }
            if (Audio177999.this.playlist != null && Audio177999.this.audioService != null) {
                Playlist servicePlaylist = Audio177999.this.audioService.getPlaylist();
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    Audio177999.this.audioService.setPlaylist(Audio177999.this.playlist);
                    Audio177999.this.audioService.startIndex = 0;
                    Audio177999.this.audioService.setAutoResume(false);
                } else if (Audio177999.this.playlist.isSamePlaylist(servicePlaylist)) {
                    // The service's object is adopted so its order and position are the ones the
                    // list shows and edits.
                    Audio177999.this.playlist = servicePlaylist;
                    Audio177999.this.audioService.startIndex = 0;
                    Audio177999.this.audioService.setAutoResume(false);
                    AudioListAdapter adapter = (AudioListAdapter) Audio177999.this.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(servicePlaylist);
                    }
                }
                // A specific AutoPlayTrack wins over the generic pending autoplay; both are
                // consumed here.
                if (Audio177999.this.autoPlayTrack >= 0) {
                    Audio177999.this.playTrack(Audio177999.this.autoPlayTrack);
                    Audio177999.this.autoPlayTrack = -1;
                    Audio177999.this.autoPlayPending = false;
                } else if (Audio177999.this.autoPlayPending) {
                    Audio177999.this.playTrack(0);
                    Audio177999.this.autoPlayPending = false;
                }
            }

            Playlist.ShuffleMode shuffleMode = Audio177999.this.getShuffleMode();
            Audio177999.this.updateShuffleIndicator(shuffleMode);

            Playlist.RepeatMode repeatMode = Audio177999.this.getRepeatMode();
            Audio177999.this.updateRepeatIndicator(repeatMode);

        }

        /**
         * Only the bound flag is cleared; the audioService field keeps its reference until
         * onDestroy or a new connection.
         */
        @Override
        public void onServiceDisconnected(ComponentName className) {
            Audio177999.this.serviceBound = false;
        }
    }
}
