/*
 * Shows one audio playlist with transport buttons, a seek bar, shuffle and repeat toggles, and a
 * track list whose rows offer track info, sharing, ringtone setting and cache actions. The
 * activity binds AudioService and AudioCacheService in onStart and unbinds them in onStop. It also
 * registers three local broadcast receivers, which drive the on-screen state from playback events,
 * playlist load or expand results, and ringtone results. The playlist is either built at once from
 * resource arrays or loaded or expanded by Audio177948_PlaylistManager, whose result arrives as a
 * broadcast that replaces the playlist field and hands it to the audio service. The shared fields
 * playlist, audioService and cacheService tie these paths together, and isPlayingThisPlaylist
 * decides whether service events belong on this screen.
 */
package com.belnorex.bible.king.james;

import android.Manifest;
import android.annotation.SuppressLint;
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
 * The activity is its own click listener for the control buttons, and it is the adapter's
 * context-menu and item-click listener, so the list rows and the controls route through the same
 * playTrack and onContextItemSelected paths. Shuffle and repeat modes are stored in a named
 * preferences file. The list scroll position is stored in the activity's own preferences.
 */
public class Audio177948
    extends AndromoActivity
    implements View.OnClickListener,
        AudioListAdapter.ContextMenuListener,
        AudioListAdapter.ItemClickListener
{
    /**
     * Registered in onStart and unregistered in onStop, so it only sees broadcasts while the
     * activity is started. It turns each playback event from the audio service into seek bar, time
     * label, title and play/pause updates.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive (Context context, Intent intent)
        {
            String action = intent.getAction ();
            // Events are dropped whenever the service holds some other playlist, or when no
            // service or playlist is set yet. This keeps another playlist's playback from moving
            // this screen's controls or title.
            if (! isPlayingThisPlaylist ())
            {
                // Handle only if our playlist is playing
                return;
            }
            if ("com.belnorex.bible.king.james.broadcast.STATE_CHANGED".equals (action))
            {
                String stateName = intent.getStringExtra ("com.belnorex.bible.king.james.extra.STATE");
                intent.getIntExtra ("com.belnorex.bible.king.james.extra.PLAYER_TYPE", 0);
                // The state extra must carry the exact name of a PlaybackState constant;
                // Enum.valueOf throws on a null or unknown name.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf (stateName);
                switch (state)
                {
                // updateControls rereads duration and position and, while playing, starts the
                // one-second progress poll. Blinking stops so the time label is left visible.
                case Playing:
                    updateControls ();
                    updatePlayPauseButtons (true);
                    stopBlinking ();
                    break;

                // A paused player blinks its current-time label; the blink timer's runnable flips
                // visibility on each tick until stopBlinking is called.
                case Paused:
                    updatePlayPauseButtons (false);
                    if (blinkTimer != null)
                        blinkTimer.start ();
                    break;

                case Stopped:
                    // onStop sets seekBar to null, so the bar may have to be found again before it
                    // can be reset.
                    if (seekBar == null)
                    {
                        seekBar = (SeekBar) findViewById (R.id.seekbar);
                    }
                    if (seekBar != null)
                    {
                        seekBar.setProgress (0);
                    }
                    setCurrentTime ("0:00");
                    updatePlayPauseButtons (false);
                    stopBlinking ();
                    // The title is blanked only when it shows real text. If it already reads the
                    // "no track" string, it stays as it is.
                    if (statusText != null && ! statusText.equals (getString (R.string.no_track)))
                    {
                        setTrackTitle ("");
                    }
                    break;

                // Preparing shows the pause button and the now-playing text before the track
                // actually plays, so the user sees the pending track at once. Position and time
                // are reset to zero.
                case Preparing:
                    if (audioService != null)
                    {
                        setTrackTitle (audioService.getNowPlayingText ());
                    }
                    updatePlayPauseButtons (true);
                    stopBlinking ();
                    if (seekBar != null)
                    {
                        seekBar.setProgress (0);
                    }
                    setCurrentTime ("0:00");
                    break;

                default:
                    break;
                }
                // Each state change redraws every row, so per-row play, pause and stop marks
                // follow the player.
                RecyclerView.Adapter adapter = list.getAdapter ();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged ();
                }
            }
            else if ("com.belnorex.bible.king.james.broadcast.POSITION_CHANGED".equals (action))
            {
                if (seekBar != null)
                {
                    // The position uses the same units as the duration that updateControls set as
                    // the bar's maximum, so the thumb and the formatted time stay in step.
                    int seekPosition = intent.getIntExtra ("com.belnorex.bible.king.james.extra.SEEK_POSITION", 0);
                    seekBar.setProgress (seekPosition);
                    setCurrentTime (TimeFormatter.format (seekPosition));
                }
            }
            else if ("com.belnorex.bible.king.james.broadcast.NOW_PLAYING_TEXT_CHANGED".equals (action))
            {
                String nowPlaying = intent.getStringExtra ("com.belnorex.bible.king.james.extra.NOW_PLAYING_TEXT");
                // An empty text becomes the "no track" string. A real text is blanked instead when
                // the service is stopped and the title already shows something other than "no
                // track". For example, text "Track 2" while stopped with title "Track 1" gives an
                // empty title, not a stale name.
                if (nowPlaying == null || nowPlaying.length () == 0)
                {
                    nowPlaying = getString (R.string.no_track);
                }
                else if (audioService != null
                      && audioService.getState () == AudioService.PlaybackState.Stopped
                      && statusText != null
                      && ! statusText.equals (getString (R.string.no_track)))
                {
                    nowPlaying = "";
                }
                setTrackTitle (nowPlaying);
            }
            else if ("com.belnorex.bible.king.james.broadcast.TRACK_CHANGED".equals (action))
            {
            }
            else if ("com.belnorex.bible.king.james.broadcast.ERROR".equals (action))
            {
                // An error message replaces the title text and stays until the next broadcast sets
                // the title again. A broadcast with no message changes nothing.
                String errorMessage = intent.getStringExtra ("com.belnorex.bible.king.james.extra.ERROR_MESSAGE");
                if (errorMessage != null)
                    setTrackTitle (errorMessage);
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive (Context context, Intent intent)
        {
        }
    }

    /**
     * Handles the results of load, expand, save and error requests sent to
     * Audio177948_PlaylistManager. The manager returns the playlist through its static
     * getCurrentPlaylist, not through the intent.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive (Context context, Intent intent)
        {
            String action = intent.getAction ();
            if ("com.belnorex.bible.king.james.Audio177948.PlaylistManager.broadcast.PLAYLIST_LOADED".equals (action))
            {
                // Computed against the old playlist, before the field is replaced. It is true when
                // the service exists and either has no playlist or holds a playlist that
                // isSamePlaylist calls the same. Traced: service null gives false, service
                // playlist null gives true, service on another playlist gives false.
                boolean isPlayingOldPlaylist =
                        ! ((audioService == null)
                    || (audioService.getPlaylist () != null &&
                        ! audioService.getPlaylist ().isSamePlaylist (playlist)));
                // The current modes are captured first and written onto the incoming playlist, so
                // loading a saved file does not override the user's present shuffle and repeat
                // choice.
                Playlist.RepeatMode repeatMode = getRepeatMode ();
                Playlist.ShuffleMode shuffleMode = getShuffleMode ();

                // A null result leaves the current playlist and view untouched.
                Playlist loadedPlaylist = Audio177948_PlaylistManager.getCurrentPlaylist ();
                if (loadedPlaylist != null)
                {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // Transition the service's playlist to the new one
                    transitionServicePlaylist (playlist);
                    // Rebinds the adapter to the new playlist, restores the saved scroll position
                    // and may start a pending auto-play track.
                    refreshPlaylistView ();
                    updateShuffleIcon (getShuffleMode ());
                    updateRepeatIcon (getRepeatMode ());
                    // The loaded playlist, now carrying the current modes, is written back through
                    // the manager's SAVE action.
                    savePlaylist ();
                    // When the service was on the old copy of this playlist or had none, the new
                    // object is installed and the service's start index reset to zero.
                    if (isPlayingOldPlaylist)
                    {
                        audioService.setPlaylist (playlist);
                        audioService.startIndex = 0;
                    }
                    updateControls ();
                    // The playlist swap must not leave a paused player's time label steady, so
                    // blinking restarts when this playlist is paused in the service.
                    if (audioService != null
                        &&
                        (isPlayingThisPlaylist () && audioService.getState () == AudioService.PlaybackState.Paused))
                    {
                        if (blinkTimer != null)
                            blinkTimer.start ();
                    }
                }
            }
            else if ("com.belnorex.bible.king.james.Audio177948.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals (action))
            {
                // Instantiate the playlist from what we can find
                expandPlaylist ();
            }
            else if ("com.belnorex.bible.king.james.Audio177948.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals (action))
            {
                // Same test as in the loaded case: true when the service exists and either has no
                // playlist or still holds the old copy of this playlist.
                boolean isPlayingOldPlaylist =
                    ! ((audioService == null)
                        || (audioService.getPlaylist () != null &&
                            ! audioService.getPlaylist ().isSamePlaylist (playlist)));
                Playlist.RepeatMode repeatMode = getRepeatMode ();
                Playlist.ShuffleMode shuffleMode = getShuffleMode ();

                Playlist expandedPlaylist = Audio177948_PlaylistManager.getCurrentPlaylist ();
                if (expandedPlaylist != null)
                {
                    playlist = expandedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // Transition the service's playlist to the new one
                    transitionServicePlaylist (playlist);
                    refreshPlaylistView ();
                    updateShuffleIcon (getShuffleMode ());
                    updateRepeatIcon (getRepeatMode ());
                    // No savePlaylist call follows here, because expandPlaylist asks the manager
                    // to save after expanding.
                    if (isPlayingOldPlaylist)
                    {
                        audioService.setPlaylist (playlist);
                        audioService.startIndex = 0;
                    }
                }
                // stop rotating the refresh button
                stopRefreshAnimation ();
            }
            else if ("com.belnorex.bible.king.james.Audio177948.PlaylistManager.broadcast.PLAYLIST_SAVED".equals (action))
            {
            }
            else if ("com.belnorex.bible.king.james.Audio177948.PlaylistManager.broadcast.ERROR".equals (action))
            {
                // This local name hides the statusText field. The extra must hold a PlaylistStatus
                // constant name, and valueOf throws on any other name. Only ERROR_EXPANDING acts
                // here, by stopping the refresh spinner that expandPlaylist started.
                String statusText =
                        intent.getStringExtra ("com.belnorex.bible.king.james.PlaylistManager.extra.STATUS");
                if (statusText != null)
                {
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf (statusText);
                    switch (playlistStatus)
                    {
                        case ERROR_EXPANDING:
                            // stop rotating the refresh button
                            stopRefreshAnimation ();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive (Context context, Intent intent)
        {
            String action = intent.getAction ();
            if (! "com.belnorex.bible.king.james.SetRingtoneService.RINGTONE_SET".equals (action))
            {
                "com.belnorex.bible.king.james.SetRingtoneService.ERROR".equals (action);
            }
        }
    }

    /**
     * A background pass that matches each playlist item's cache record against the file on disk
     * and against what the audio service is playing. The cache connection creates it, and its
     * activity field must be set before execute. It returns whether any record changed, and only
     * then is the list redrawn. The raw AsyncTask typing is why the unchecked warning is
     * suppressed.
     */
    final class CacheSyncTask
        extends AsyncTask
    {
        /**
         * The activity whose playlist and services the pass reads; the worker thread reads these
         * fields directly.
         */
        Audio177948 activity;
        @Override
        @SuppressWarnings ("unchecked")
        protected final Object doInBackground (Object[] noArgs)
        {
            // The service reference is copied once, so a later change to the activity's field does
            // not switch services in the middle of the pass.
            AudioService audioService = activity.audioService;
            boolean listChanged = false;

            if (activity.playlist != null && activity.cacheService != null)
            {
                // Both cache settings are read once per pass and used for every item.
                boolean cachingEnabled = CacheSettings.isCacheEnabled ();
                boolean autoDownload = CacheSettings.isAutoDownloadEnabled ();

                if (audioService != null)
                {
                    // Tracks are marked as playing only when the service holds this playlist.
                    // Otherwise an empty placeholder item is compared against, so no row is taken
                    // for the current track.
                    boolean isPlayingNow =
                            activity.playlist.isSamePlaylist (audioService.getPlaylist ());
                    AudioItem playingNowTrack =
                        (isPlayingNow) ? audioService.getCurrentItem () : AudioItem.empty ();

                    int numItems =
                            activity.playlist.size ();
                    for (int i = 0; i < numItems; i++)
                    {
                        // onStop cancels the task with interrupt, and the pass checks for this
                        // before each item so it stops early. After a cancel, AsyncTask does not
                        // deliver onPostExecute.
                        if (this.isCancelled())
                        {
                            break;
                        }

                        AudioItem item = activity.playlist.getItem (i);
                        if (item == null)
                        {
                            continue;
                        }
                        String uri = item.uri;
                        boolean isTheCurrentTrack = item.isSameAs (playingNowTrack);
                        // Only uris the cache service reports as available are reconciled here;
                        // the rest keep whatever record they have.
                        if (activity.cacheService.isAvailable (uri))
                        {
                            CacheItem cachedItem =
                                    activity.cacheService.getItem (uri);
                            // A record flagged as cached loses the flag when caching is off, the
                            // file name is null or empty, or the file is gone from the cache path.
                            // For example, with caching on and a deleted file, the flag is cleared
                            // and the list is redrawn.
                            if (cachedItem.cached)
                            {
                                if (!(cachingEnabled
                                        && null != activity.cacheService
                                        && cachedItem.fileName != null
                                        && cachedItem.fileName.length () > 0
                                        && new File (activity.cacheService.getFilePath (cachedItem.fileName)).exists ()))
                                {
                                    activity.cacheService.setItemFlag (uri, false);
                                    listChanged = true;
                                }
                            }
                            else if (cachedItem.state == CacheItem.CacheState.DOWNLOADED)
                            {
                                if (cachingEnabled
                                        && null != activity.cacheService
                                        && cachedItem.fileName != null
                                        && cachedItem.fileName.length () > 0
                                        && new File (activity.cacheService.getFilePath (cachedItem.fileName)).exists ())
                                {
                                    activity.cacheService.setItemFlag (uri, true);
                                }
                                else
                                {
                                    activity.cacheService.setItemStatus (uri, CacheItem.CacheState.NONE);
                                }
                                listChanged = true;
                            }
                            CacheItem.CacheState cacheState = cachedItem.state;
                            // Queued items are downloaded only with auto-download on, and only
                            // when the item is downloadable and not a live stream.
                            if (autoDownload
                                    && cacheState == CacheItem.CacheState.QUEUED)
                            {
                                if (item.isDownloadable ()
                                        && ! item.type.isLiveStream ())
                                {
                                    activity.cacheService.download (item.uri);
                                }
                            }
                            else if (cacheState == CacheItem.CacheState.PLAYING
                                    || cacheState == CacheItem.CacheState.STREAMING)
                            {
                                if (! isPlayingNow || ! isTheCurrentTrack)
                                {
                                    activity.cacheService.setItemStatus (uri, CacheItem.CacheState.STOPPED);
                                    listChanged = true;
                                }
                            }
                        }
                        // This runs whether or not the cache knew the uri. The current track gets
                        // STREAMING, PLAYING or PAUSED from the service's live state, and a
                        // stopped service leaves its status as it was.
                        if (isPlayingNow && isTheCurrentTrack)
                        {
                            if (audioService.isPlaying ())
                            {
                                if (audioService.isStreaming ())
                                {
                                    activity.cacheService.setItemStatus (uri, CacheItem.CacheState.STREAMING);
                                }
                                else
                                {
                                    activity.cacheService.setItemStatus (uri, CacheItem.CacheState.PLAYING);
                                }
                                listChanged = true;
                            }
                            else if (audioService.isPaused ())
                            {
                                // if paused...
                                activity.cacheService.setItemStatus (uri, CacheItem.CacheState.PAUSED);
                                listChanged = true;
                            }
                        }
                    }
                }
                else
                {
                    // for each item, check whether its cached file is still present
                    int numItems =
                            activity.playlist.size ();
                    // Without an audio service only file presence is reconciled. No play-state
                    // marks are set, since nothing tells the pass which track is current.
                    for (int i = 0; i < numItems; i++)
                    {
                        if (this.isCancelled ())
                        {
                            break;
                        }

                        AudioItem item =
                                activity.playlist.getItem (i);
                        if (null == item)
                        {
                            continue;
                        }
                        String uri = item.uri;
                        if (activity.cacheService.isAvailable (uri))
                        {
                            CacheItem cachedItem = activity.cacheService.getItem (uri);
                            if (cachedItem.cached)
                            {
                                if (!(cachingEnabled
                                        && null != activity.cacheService
                                        && cachedItem.fileName != null
                                        && cachedItem.fileName.length () > 0
                                        && new File (activity.cacheService.getFilePath (cachedItem.fileName)).exists ()))
                                {
                                    activity.cacheService.setItemFlag (uri, false);
                                    listChanged = true;
                                }
                            }
                            else if (cachedItem.state == CacheItem.CacheState.DOWNLOADED)
                            {
                                if (cachingEnabled
                                        && null != activity.cacheService
                                        && cachedItem.fileName != null
                                        && cachedItem.fileName.length () > 0
                                        && new File (activity.cacheService.getFilePath (cachedItem.fileName)).exists ())
                                {
                                    activity.cacheService.setItemFlag (uri, true);
                                }
                                else
                                {
                                    activity.cacheService.setItemStatus (uri, CacheItem.CacheState.NONE);
                                }
                                listChanged = true;
                            }
                        }
                    }

                }
            }
            else if (activity.playlist != null)
            {
                AudioCacheService service = activity.cacheService;
            }

            // Autoboxed to Boolean, because the raw AsyncTask passes results as Object;
            // onPostExecute casts it back.
            return listChanged;
        }

        @Override
        protected final void onCancelled ()
        {
        }

        /**
         * Runs on the UI thread. notifyDataSetChanged rebinds every row, so it is skipped when the
         * pass changed no record.
         */
        @Override
        protected final void onPostExecute (Object param)
        {
            Boolean listChanged = (Boolean)param;
            if (! this.isCancelled ())
            {
                if (listChanged)
                {
                    RecyclerView listView = activity.list;
                    if (listView != null)
                    {
                        RecyclerView.Adapter adapter = listView.getAdapter ();
                        if (adapter != null)
                        {
                            adapter.notifyDataSetChanged ();
                        }
                    }
                }
            }
        }
    }

    private static boolean defaultEnabled = true;

    /**
     * Set in onServiceConnected and cleared only in onDestroy. It can stay non-null after a
     * disconnect, so code that needs a live connection also checks isPlayingThisPlaylist or
     * serviceBound.
     */
    private AudioService audioService;
    /**
     * serviceBinding is set when bindService is issued and serviceBound when the connection
     * arrives. onStart binds only when both are false, and onStop unbinds when either is true, so
     * each bind is matched by one unbind.
     */
    private boolean serviceBinding;
    private boolean serviceBound;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private LocalBroadcastManager broadcastManager;
    /**
     * Mirrors the text last passed to setTrackTitle, even when no title view exists. It is
     * compared with the "no track" string to decide whether a real title is shown, and it is saved
     * in the instance state.
     */
    private String statusText;
    private AudioCacheService cacheService;
    private boolean cacheBound;
    /**
     * One sync pass per cache connection; it is cancelled and dropped in onStop.
     */
    private Audio177948.CacheSyncTask cacheTask;
    private View trackInfoView;
    /**
     * The track-info fields hold the dialog's content so it can be rebuilt after recreation.
     * onSaveInstanceState writes them and onCreate reads them back under matching keys.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    AudioItem trackInfoItem;
    /**
     * The running metadata lookup, or null when none is running. Cancelling the progress dialog or
     * destroying the activity cancels it.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Compared with a track uri by isNewBadHtml; a live stream whose uri equals this value gets
     * empty metadata instead of a new lookup. It is kept across recreation under its own key.
     */
    volatile String lastBadHtml;
    private boolean retainingConfig;
    /**
     * Remembers a refresh animation requested before the options menu existed, so that
     * onCreateOptionsMenu can start it once the refresh item is found.
     */
    private boolean startProgressWhenReady;
    /**
     * -1 means no track; it is passed to AdGate.getTitle for share text when nothing else is
     * available.
     */
    int currentTrackIndex = -1;

    /**
     * Static, so one helper serves every instance; checkAccess asks it whether the activity is
     * enabled.
     */
    private static AndromoActivity.ActivityHelper activityHelper =
        new AndromoActivity.ActivityHelper ();

    protected RecyclerView list;
    protected LinearLayoutManager layoutManager;

    /**
     * Null until the menu is built, and null whenever the refresh action was removed;
     * startRefreshAnimation falls back to the deferred flag then.
     */
    private MenuItem refreshMenuItem;
    /**
     * True when the track resources must be expanded by the playlist manager rather than built
     * directly. It decides whether onStop saves and onRestart reloads.
     */
    private boolean playlistExpandable;
    /**
     * Whether the refresh menu item is kept; saved across recreation so the menu matches the
     * playlist source.
     */
    private boolean needRefreshAction;
    /**
     * Asks the next refresh or service connection to play track 0 when the player is free; cleared
     * once handled.
     */
    private boolean pendingPlaylistLoad;

    /**
     * These switches control which context-menu entries onCreateItemContextMenu adds and which
     * onContextItemSelected acts on.
     */
    private boolean ringtoneEnabled = false;
    /**
     * ringtoneType and pendingItemIndex hold a ringtone request while permission is being asked
     * for; -1 means no request is pending. They are reset after every outcome.
     */
    private int ringtoneType = -1;
    private boolean notificationEnabled = false;
    private boolean alarmEnabled = false;
    private boolean shareEnabled = true;
    private boolean shareOptionEnabled = true;

    private int pendingItemIndex = -1;

    private int backgroundColor;

    boolean showingTrackInfo;
    private Playlist playlist;
    private TrackInfoLoader playlistHelper;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * Track index from the launching intent's AutoPlayTrack extra, or -1. It is used once, either
     * by refreshPlaylistView or by the service connection, and then reset.
     */
    private int autoPlayTrack = -1;

    private int rotation = -1;

    /**
     * Refreshed from PodcastPreferences in every onStart.
     */
    private PlayerType playerMode = PlayerType.STREAM;

    /**
     * A single toast reused by showToast, so quick taps replace its text instead of queuing new
     * toasts.
     */
    private Toast toast = null;

    /**
     * Both colors are overwritten by applyThemeColors. They tint the play, pause, shuffle and
     * repeat icons and the time labels.
     */
    private int accentColor = 0xdfffffff;
    private int toolbarColor = 0xdfffffff;

    /**
     * Brings the control strip in line with the service. When this playlist is in the service, the
     * bar is enabled, its maximum set to the duration, position and times shown, and polling
     * started while playing. Otherwise everything resets to zero with a "no track" title. The seek
     * bar is looked up every time because onStop nulls it.
     */
    private void updateControls ()
    {
        seekBar = (SeekBar) findViewById (R.id.seekbar);
        if (seekBar != null)
        {
            if (audioService != null && isPlayingThisPlaylist ())
            {
                seekBar.setEnabled (true);
                if (audioService.hasTrack ())
                {
                    int duration = audioService.getDuration ();
                    seekBar.setMax (duration);
                    // The title is taken from the service only when no real title is shown, so an
                    // error message or other text already set stays in place.
                    if (trackTitleView == null
                            || statusText == null
                            || statusText.equals (getString (R.string.no_track)))
                    {
                        String tit = audioService.getNowPlayingText ();

                        setTrackTitle (tit);
                    }
                    int position = audioService.getPosition ();
                    // A position of -1 means the service has none; the bar and label then show
                    // zero.
                    if (position != -1)
                    {
                        seekBar.setProgress (position);
                        setCurrentTime (TimeFormatter.format (position));
                    }
                    else
                    {
                        seekBar.setProgress (0);
                        setCurrentTime ("0:00");
                    }
                    duration = audioService.getDuration ();
                    if (duration != -1)
                    {
                        setTotalTime (TimeFormatter.format (duration));
                    }
                    else
                    {
                        setTotalTime ("0:00");
                    }
                    // Starts the progressRunnable chain, which reposts itself each second while
                    // the service plays.
                    if (audioService.isPlaying ())
                    {
                        seekBar.postDelayed (progressRunnable, 1000L);
                    }
                }
                else
                {
                    seekBar.setProgress (0);
                }
                // The listener is set anew on each call. A user drag seeks only when this playlist
                // is in the service, but the time label follows the thumb either way.
                seekBar.setOnSeekBarChangeListener (new SeekBar.OnSeekBarChangeListener ()
                {
                    @Override
                    public void onProgressChanged (SeekBar seekBar,
                                                   int progress,
                                                   boolean fromUser)
                    {
                        if (fromUser && audioService != null)
                        {
                            if (isPlayingThisPlaylist ())
                            {
                                audioService.seekTo (progress);
                            }
                            setCurrentTime (TimeFormatter.format (progress));
                        }
                    }
                    @Override
                    public void onStartTrackingTouch (SeekBar seekBar)
                    {
                    }
                    @Override
                    public void onStopTrackingTouch (SeekBar seekBar)
                    {
                    }
                });
                // audioService is known to be non-null here because this branch requires it.
                boolean isPlaying = audioService.isPlaying ();
                updatePlayPauseButtons (isPlaying);
            }
            else
            {
                seekBar.setEnabled (false);
                seekBar.setProgress (0);
                updatePlayPauseButtons (false);
                setCurrentTime ("0:00");
                setTotalTime ("0:00");
                setTrackTitle (getString (R.string.no_track));
                stopBlinking ();
                // With no playlist in play, the rows are redrawn so they drop any playing marks.
                RecyclerView.Adapter adapter = list.getAdapter ();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged ();
                }
            }
        }
    }

    /**
     * A primaryColor of -1 leaves the control strip's background as it is. The accent color always
     * goes on to applyThemeColors.
     */
    @Override
    protected final void applyColors (int primaryColor, int accentColor)
    {
        if (primaryColor != -1)
        {
            backgroundColor = primaryColor;
            LinearLayout backgroundView =
                (LinearLayout) findViewById (R.id.music_controls);
            if (backgroundView != null)
            {
                backgroundView.setBackgroundColor (backgroundColor);
            }
        }
        applyThemeColors (accentColor);
    }

    /**
     * The order matters: the control stub is inflated before the buttons are looked up, and the
     * list is set up before refreshPlaylistView can fill it. Saved state is restored before the
     * playlist source is chosen, because the track-info flags decide the cache age used to load
     * it.
     */
    @SuppressLint ("InlinedApi")
    @Override
    public void onCreate (Bundle savedInstanceState)
    {
        super.onCreate (savedInstanceState);
        broadcastManager = LocalBroadcastManager.getInstance (this);

        int labelId = R.string.Audio177948_activity_title;
        setActivityTitle (labelId);

        ViewStub musicControlsStub =
                (ViewStub) findViewById (R.id.music_controls);
        if (musicControlsStub != null)
        {
            // NO_ID lets the inflated layout keep the id from its own root instead of taking the
            // stub's id.
            musicControlsStub.setLayoutResource (R.layout.music_controls);
            musicControlsStub.setInflatedId (View.NO_ID);
            View inflated = musicControlsStub.inflate ();
            if (inflated == null)
            {
                musicControlsStub.setVisibility (View.GONE);
            }
        }

        if (null == playButton)
        {
            playButton = (ImageButton) findViewById (R.id.play);
        }
        if (null != playButton)
        {
            playButton.setOnClickListener (this);
        }

        if (null == pauseButton)
        {
            pauseButton = (ImageButton) findViewById (R.id.pause);
        }
        if (null != pauseButton)
        {
            pauseButton.setOnClickListener (this);
        }

        ImageButton prev = (ImageButton) findViewById (R.id.prev);
        if (prev != null)
        {
            prev.setOnClickListener (this);
        }

        ImageButton next = (ImageButton) findViewById (R.id.next);
        if (next != null)
        {
            next.setOnClickListener (this);
        }

        ImageButton indicatorShuffle = (ImageButton) findViewById (R.id.indicator_shuffle);
        if (indicatorShuffle != null)
        {
            indicatorShuffle.setOnClickListener (this);
        }

        ImageButton indicatorRepeat = (ImageButton) findViewById (R.id.indicator_repeat);
        if (indicatorRepeat != null)
        {
            indicatorRepeat.setOnClickListener (this);
        }

        list = (RecyclerView) findViewById (R.id.recycler);
        list.setHasFixedSize (true);
        // use a linear layout manager
        layoutManager = new LinearLayoutManager (this);
        list.setLayoutManager (layoutManager);

        boolean wasShowingTrackInfo;

        // A recreated activity restores dialog content, title text, refresh state and
        // expandability instead of recomputing them.
        if (savedInstanceState != null)
        {
            wasShowingTrackInfo =
                    savedInstanceState.getBoolean ("ShowingTrackInfo");
            showingTrackInfo = wasShowingTrackInfo;

            lastBadHtml = savedInstanceState.getString ("LastBad7Html");

            trackInfoItem = (AudioItem) savedInstanceState.getParcelable ("GettingTrackInfo");
            // A track-info request that was running counts as showing track info, so the reload
            // below asks for a fresh playlist instead of a cached one.
            if (trackInfoItem != null)
            {
                wasShowingTrackInfo = true;
            }

            trackInfoTitle = savedInstanceState.getString ("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString ("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString ("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString ("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString ("TrackInfoShoutcast");
            trackInfoDescription =
                savedInstanceState.getString ("TrackInfoDescription");
            trackInfoScrollY =
                savedInstanceState.getInt ("TrackInfoScrollY", 0);

            statusText = savedInstanceState.getString ("StatusText");
            if (statusText != null)
            {
                // The title view is filled at once, so the restored text shows before any service
                // broadcast arrives.
                setTrackTitle (statusText);
            }

            startProgressWhenReady =
                savedInstanceState.getBoolean ("StartProgressWhenActionReady");

            needRefreshAction =
                savedInstanceState.getBoolean ("NeedRefreshAction");

            playlistExpandable =
                    savedInstanceState.getBoolean ("PlaylistIsExpandable");
        }
        else
        {
            wasShowingTrackInfo = false;
        }

        Intent intent = getIntent ();
        // The auto-play extra is read only on a fresh start, so recreating the activity, for
        // example on rotation, does not start the track again.
        if (intent != null && savedInstanceState == null)
        {
            autoPlayTrack = intent.getIntExtra ("AutoPlayTrack", -1);

            // possibly from notification
            intent.getBooleanExtra ("fromNotification", false);
        }

        pendingPlaylistLoad = false;

        // If the manager is already loading or expanding, its broadcast will deliver the playlist.
        // Otherwise a non-expandable playlist is built right here from four resource arrays, and
        // an expandable one is requested from the saved file.
        if (! Audio177948_PlaylistManager.isLoadingOrExpanding (this))
        {
            int filesResId = R.array.Audio177948_track_files;
            int typesResId = R.array.Audio177948_track_types;
            playlistExpandable =
                Playlist.isExpandable (this, typesResId, filesResId);
            if (! playlistExpandable)
            {
                Playlist.PlaylistExpander expander =
                        new Playlist.PlaylistExpander (this);
                expander.id =
                        "Audio177948/playlist_89";
                expander = expander.addTracks
                (
                    this,
                    R.array.Audio177948_track_files,
                    R.array.Audio177948_track_titles,
                    R.array.Audio177948_track_descriptions,
                    R.array.Audio177948_track_types
                );
                expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
                expander.shuffleMode = getShuffleMode ();
                expander.repeatMode = getRepeatMode ();
                expander.ownerClass = this.getClass ().getName ();
                playlist = expander.build ();
                refreshPlaylistView ();
            }
            else
            {
                needRefreshAction = true;
                // Go read it back in.
                long cacheTimeMillis = (! showingTrackInfo && ! wasShowingTrackInfo) ? (24*3600*1000L) : 0L;
                startPlaylistLoad (cacheTimeMillis);
            }
        }
        else
        {
            // On a fresh start the expandability is worked out again for the refresh item. A
            // recreated activity keeps the values restored from its saved state.
            if (savedInstanceState == null)
            {
                playlistExpandable =
                        Playlist.isExpandable (this, R.array.Audio177948_track_types, R.array.Audio177948_track_files);
                needRefreshAction = playlistExpandable;
            }

            // Expansion still running: show the refresh progress
            if (Audio177948_PlaylistManager.isExpanding (this))
            {
                startRefreshAnimation ();
            }
        }

        // Volume keys then adjust the music stream rather than the ringer.
        setVolumeControlStream (AudioManager.STREAM_MUSIC);

        LinearLayout contentAdLayout = (LinearLayout) findViewById (R.id.contentAdLayout);
        AdManager.loadContentAd (this, contentAdLayout);

        @SuppressWarnings ("deprecation")
        Display display = ((WindowManager) getSystemService (WINDOW_SERVICE)).getDefaultDisplay ();
        if (display != null)
        {
            rotation = display.getRotation ();
        }

        // -1 is the same int as 0xffffffff, so this call takes the branch that reads the text
        // color from the toolbar theme.
        applyThemeColors (-1);
    }

    /**
     * Dialog 2 shows track info and dialog 3 shows progress while it is fetched. Their content is
     * filled in onPrepareDialog, which runs on every showDialog. Closing dialog 2 by OK or by
     * cancel clears showingTrackInfo, so it is not shown again after recreation.
     */
    @Override
    protected Dialog onCreateDialog (int id)
    {
        Dialog dialog;
        switch (id)
        {
            case 2: /*TRACK_INFO*/
                trackInfoView = LayoutInflater.from (this).inflate (R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder (this)
                    .setTitle (R.string.track_info_dialog_title)
                    .setView (trackInfoView)
                    .setPositiveButton (android.R.string.ok, new DialogInterface.OnClickListener ()
                    {
                        @Override
                        public void onClick (DialogInterface dialogInterface, int which)
                        {
                            showingTrackInfo = false;
                        }
                    })
                    .setOnCancelListener (new DialogInterface.OnCancelListener ()
                    {
                        @Override
                        public void onCancel (DialogInterface dialogInterface)
                        {
                            showingTrackInfo = false;
                        }
                    })
                    .create ();
                break;

            case 3: /*TRACK_INFO_PROGRESS_DIALOG*/
            {
                ProgressDialog progressDialog = new ProgressDialog (this);
                dialog = progressDialog;
                progressDialog.setMessage (getString (R.string.getting_track_info));
                progressDialog.setIndeterminate (true);
                // Cancelling the progress dialog cancels the lookup and removes dialog 3, so the
                // next showDialog(3) builds a fresh one.
                progressDialog.setOnCancelListener (new DialogInterface.OnCancelListener ()
                {
                    @Override
                    public void onCancel (DialogInterface dialogInterface)
                    {
                        if (trackInfoTask != null)
                        {
                            trackInfoTask.cancel (true);
                            trackInfoTask = null;
                            trackInfoItem = null;
                            removeDialog (3);
                        }
                    }
                });
                break;
            }

            default:
                dialog = super.onCreateDialog (id);
                break;
        }
        return dialog;
    }

    @Override
    protected final String getActivityType ()
    {
        return "Audio";
    }

    @Override
    public final String[] getActivityClasses ()
    {
        // The class list comes from a string array resource, not from code.
        return getResources ().getStringArray (R.array.activity_000_classes);
    }

    @Override
    protected final boolean checkAccess ()
    {
        // Access depends on the shared helper with the key "none".
        return activityHelper.isEnabled (this, "none");
    }

    @Override
    public final void refreshAds ()
    {
        super.refreshAds ();
        LinearLayout contentAdLayout = (LinearLayout) findViewById (R.id.contentAdLayout);
        AdManager.loadContentAd (Audio177948.this, contentAdLayout);
    }

    @Override
    protected final String getActivityTitle ()
    {
        return getString (R.string.Audio177948_activity_title);
    }

    @Override
    protected final void setContentLayout ()
    {
        int layoutId = R.layout.audio_main;
        setContentView (layoutId);
    }

    /**
     * Each start rebinds both services and registers the receivers that onStop dropped. The null
     * checks keep a receiver from being registered twice. updateControls runs last; until the
     * connection arrives it shows the idle state.
     */
    @Override
    public void onStart ()
    {
        super.onStart ();

        // get preference for player type
        playerMode =
                PodcastPreferences.getPlayerType (this);
        if (! serviceBound && ! serviceBinding)
        {
            // The flag is set before bindService, so a repeated onStart before the connection does
            // not bind a second time.
            serviceBinding = true;
            Intent intent = new Intent ("com.belnorex.bible.king.james.audio.action.START",
                    null,
                    this,
                    AudioService.class);
            // The start intent asks for player type 0 whatever playerMode holds.
            intent.putExtra ("com.belnorex.bible.king.james.extra.PLAYER_TYPE", 0);
            bindService (intent, serviceConnection, Context.BIND_AUTO_CREATE);
        }
        if (! cacheBound)
        {
            bindService (new Intent (this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }
        if (audioServiceReceiver == null)
        {
            IntentFilter iFilter = new IntentFilter ("com.belnorex.bible.king.james.broadcast.STATE_CHANGED");
            iFilter.addAction ("com.belnorex.bible.king.james.broadcast.NOW_PLAYING_TEXT_CHANGED");
            iFilter.addAction ("com.belnorex.bible.king.james.broadcast.POSITION_CHANGED");
            iFilter.addAction ("com.belnorex.bible.king.james.broadcast.TRACK_CHANGED");
            iFilter.addAction ("com.belnorex.bible.king.james.broadcast.ERROR");
            iFilter.addCategory (Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver ();
            if (audioServiceReceiver != null)
            {
                broadcastManager.registerReceiver (audioServiceReceiver, iFilter);
            }
        }
        if (ringtoneReceiver == null)
        {
            IntentFilter iFilter = new IntentFilter ("com.belnorex.bible.king.james.SetRingtoneService.RINGTONE_SET");
            iFilter.addAction ("com.belnorex.bible.king.james.SetRingtoneService.ERROR");
            iFilter.addCategory (Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver ();
            if (ringtoneReceiver != null)
            {
                broadcastManager.registerReceiver (ringtoneReceiver, iFilter);
            }
        }
        if (playlistReceiver == null)
        {
            IntentFilter iFilter = new IntentFilter ("com.belnorex.bible.king.james.Audio177948.PlaylistManager.broadcast.PLAYLIST_LOADED");
            iFilter.addAction ("com.belnorex.bible.king.james.Audio177948.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            iFilter.addAction ("com.belnorex.bible.king.james.Audio177948.PlaylistManager.broadcast.PLAYLIST_SAVED");
            iFilter.addAction ("com.belnorex.bible.king.james.Audio177948.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            iFilter.addAction ("com.belnorex.bible.king.james.Audio177948.PlaylistManager.broadcast.ERROR");
            iFilter.addCategory (Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver ();
            if (playlistReceiver != null)
            {
                broadcastManager.registerReceiver (playlistReceiver, iFilter);
            }
        }
        updateControls ();
    }

    /**
     * Saves an expandable playlist unless the manager is already saving or expanding it. It then
     * cancels the cache pass, unbinds both services and unregisters all three receivers. View
     * references are dropped so the next start looks them up again.
     */
    @Override
    public void onStop ()
    {
        super.onStop ();
        if (playlistExpandable)
        {
            boolean isSavingPlaylist =
                Audio177948_PlaylistManager.isSavingOrExpanding (this);
            if (! isSavingPlaylist)
            {
                savePlaylist ();
            }
        }
        if (cacheTask != null)
        {
            cacheTask.cancel (true/*interrupt*/);
            cacheTask = null;
        }
        if (serviceBound || serviceBinding)
        {
            unbindService (serviceConnection);
            serviceBound = false;
            serviceBinding = false;
        }
        if (cacheBound)
        {
            unbindService (cacheConnection);
            cacheBound = false;
        }
        if (audioServiceReceiver != null)
        {
            broadcastManager.unregisterReceiver (audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (ringtoneReceiver != null)
        {
            broadcastManager.unregisterReceiver (ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null)
        {
            broadcastManager.unregisterReceiver (playlistReceiver);
            playlistReceiver = null;
        }
        // controls
        trackTitleView = null;
        // With seekBar null, a pending progressRunnable returns without reposting, which ends the
        // polling chain.
        seekBar = null;
        stopRefreshAnimation ();
        // The blinking stops here; onServiceConnected starts it again while paused.
        stopBlinking ();
    }

    @Override
    protected void onUserLeaveHint ()
    {
    }

    /**
     * Only expandable playlists act on the manager's stored status. EXPANDED triggers a new
     * expansion, SAVED a load with a one-day maximum age, and any other status does nothing.
     */
    @Override
    protected void onRestart ()
    {
        super.onRestart ();
        if (playlistExpandable)
        {
            AdManager.refresh ();
            PlaylistStatus status =
                Audio177948_PlaylistManager.readStatus (this);
            if (status == PlaylistStatus.EXPANDED)
            {
                expandPlaylist ();
            }
            else if (status == PlaylistStatus.SAVED)
            {
                startPlaylistLoad (24*3600*1000L);
            }
        }
    }

    /**
     * A named file that holds the shuffle and repeat modes. The list position goes to the
     * activity's own file from getPreferences instead.
     */
    private SharedPreferences getPrefs ()
    {
        SharedPreferences prefs = getSharedPreferences
                ("com.belnorex.bible.king.james.AudioActivity", MODE_PRIVATE);
        return prefs;
    }

    /**
     * Scrolls to the index saved by saveListPosition, or to 0 when none is stored.
     */
    private void restoreListPosition ()
    {
        SharedPreferences prefs = getPreferences (MODE_PRIVATE);
        if (prefs != null)
        {
            int listIndex = prefs.getInt ("listIndex", 0);
            if (layoutManager != null)
                layoutManager.scrollToPosition (listIndex);
        }
    }

    private void saveListPosition ()
    {
        if (layoutManager != null)
        {
            // -1 means no row is fully visible, for example an empty list, and it is stored as 0.
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition ();
            if (listIndex == -1)
            {
                listIndex = 0;
            }
            SharedPreferences prefs = getPreferences (MODE_PRIVATE);
            if (prefs != null)
            {
                SharedPreferences.Editor editor = prefs.edit ();
                if (editor != null)
                {
                    editor.putInt ("listIndex", listIndex);
                    if (playlist != null)
                    {
                        // playerState must be non-null here, because name() is called on it.
                        editor.putString ("playerState", playlist.playerState.name ());
                        editor.putInt ("currentTrack", playlist.getCurrentIndex ());
                    }
                    // commit writes synchronously, so the position is on disk before onPause
                    // returns.
                    editor.commit ();
                }
            }
        }
    }

    @Override
    public void onPause ()
    {
        super.onPause ();
        saveListPosition ();
        // Cleared here and set again by onRetainCustomNonConfigurationInstance when the activity
        // is being recreated for a configuration change.
        retainingConfig = false;
    }

    @Override
    public void onResume()
    {
        super.onResume();
    }

    @Override
    protected void onRestoreInstanceState (Bundle savedInstanceState)
    {
        super.onRestoreInstanceState (savedInstanceState);
    }

    /**
     * Keys must match the ones onCreate reads. The dialog scroll offset is captured only while the
     * info dialog shows; otherwise the value restored earlier is not rewritten.
     */
    @Override
    public void onSaveInstanceState (Bundle outState)
    {
        super.onSaveInstanceState (outState);

        if (trackInfoItem != null)
        {
            outState.putParcelable ("GettingTrackInfo", trackInfoItem);
        }
        outState.putString ("LastBad7Html", lastBadHtml);
        outState.putBoolean ("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null)
        {
            View scrollView =
                    trackInfoView.findViewById (R.id.scrollview);
            if (scrollView != null)
            {
                trackInfoScrollY = scrollView.getScrollY ();
                outState.putInt ("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString ("TrackInfoTitle", trackInfoTitle);
        outState.putString ("TrackInfoAlbum", trackInfoAlbum);
        outState.putString ("TrackInfoArtist", trackInfoArtist);
        outState.putString ("TrackInfoYear", trackInfoYear);
        outState.putString ("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString ("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean ("StartProgressWhenActionReady", startProgressWhenReady);
        outState.putBoolean ("NeedRefreshAction", needRefreshAction);
        outState.putBoolean ("PlaylistIsExpandable", playlistExpandable);
        outState.putString ("StatusText", statusText);
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance ()
    {
        retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance ();
    }

    @Override
    public void onBackPressed ()
    {
        super.onBackPressed ();
    }

    /**
     * Unbinding happens in onStop; here only the track-info lookup is cancelled and the references
     * are dropped.
     */
    @Override
    public void onDestroy ()
    {
        if (trackInfoTask != null)
        {
            trackInfoTask.cancel (true/*interrupt if running*/);
            trackInfoTask = null;
        }
        trackInfoItem = null;
        audioService = null;
        super.onDestroy ();
    }

    @Override
    public void onActivityResult (int requestCode, int resultCode, Intent data)
    {
        switch (requestCode)
        {
            // Request code 50 comes back from the system write-settings screen opened by
            // requestWriteSettings. If access was granted, the stored ringtone request goes on to
            // the storage-permission step; otherwise it is dropped.
            case 50:
            {
                if (canWriteSettings ())
                {
                    if (ringtoneType != -1 && pendingItemIndex != -1)
                    {
                        checkRingtonePermission (ringtoneType, pendingItemIndex);
                    }
                }
                else
                {
                    ringtoneType = -1;
                    pendingItemIndex = -1;
                }
                break;
            }
        }

        super.onActivityResult (requestCode, resultCode, data);
    }

    /**
     * Share is pinned as an action when enabled. Refresh is kept only when needRefreshAction is
     * set, and a refresh spinner requested before the menu existed is started now that the item
     * can be found.
     */
    @Override
    public boolean onCreateOptionsMenu (Menu menu)
    {
        MenuInflater inflater = getMenuInflater ();
        inflater.inflate (R.menu.audio_list_options_menu, menu);

        if (shareOptionEnabled)
        {
            MenuItem shareItem = menu.findItem (R.id.share);
            if (shareItem != null)
            {
                shareItem.setShowAsAction (MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null)
                {
                    shareItem.setShowAsAction (MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon (R.drawable.ic_share_black_24dp);
                }
            }
        }
        else
        {
            menu.removeItem (R.id.share);
        }

        if (needRefreshAction)
        {
            refreshMenuItem = menu.findItem (R.id.refresh);
            if (startProgressWhenReady)
            {
                startRefreshAnimation ();
            }
        }
        else
        {
            refreshMenuItem = null;
            menu.removeItem (R.id.refresh);
        }
        return super.createOptionsMenu (inflater, menu);
    }

    /**
     * For dialog 2, each metadata section (heading, divider, text) is shown when its field holds
     * text and hidden otherwise. For dialog 3 the lookup that will fill dialog 2 is started.
     */
    @Override
    protected void onPrepareDialog (int id, Dialog dialog)
    {
        super.onPrepareDialog (id, dialog);

        switch (id)
        {
            default:
                break;

            case 2: /*TRACK_INFO*/
            {
                // If dialog 2 is prepared without showingTrackInfo, its views keep whatever they
                // showed last.
                if (showingTrackInfo && trackInfoView != null)
                {
                    TextView titleText =
                        (TextView) trackInfoView.findViewById (R.id.title_text);
                    if (titleText != null)
                    {
                        // An empty or null title shows the "no title" string instead.
                        titleText.setText
                            (trackInfoTitle != null && trackInfoTitle.length () > 0 ? trackInfoTitle : getString (R.string.track_has_no_title));
                    }

                    // Artist
                    View artistHeading =
                        trackInfoView.findViewById (R.id.artist_heading);
                    View artistLine =
                        trackInfoView.findViewById (R.id.artist_line);
                    TextView artistText =
                        (TextView)trackInfoView.findViewById (R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length () > 0)
                    {
                        if (artistHeading != null)
                        {
                            artistHeading.setVisibility (View.VISIBLE);
                        }
                        if (artistLine != null)
                        {
                            artistLine.setVisibility (View.VISIBLE);
                        }
                        if (artistText != null)
                        {
                            artistText.setText (trackInfoArtist);
                            artistText.setVisibility (View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (artistHeading != null)
                        {
                            artistHeading.setVisibility (View.GONE);
                        }
                        if (artistLine != null)
                        {
                            artistLine.setVisibility (View.GONE);
                        }
                        if (artistText != null)
                        {
                            artistText.setVisibility (View.GONE);
                        }
                    }

                    // Album
                    View albumHeading =
                        trackInfoView.findViewById (R.id.album_heading);
                    View albumLine =
                        trackInfoView.findViewById (R.id.album_line);
                    TextView albumText =
                        (TextView)trackInfoView.findViewById (R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length () > 0)
                    {
                        if (albumHeading != null)
                        {
                            albumHeading.setVisibility (View.VISIBLE);
                        }
                        if (albumLine != null)
                        {
                            albumLine.setVisibility (View.VISIBLE);
                        }
                        if (albumText != null)
                        {
                            albumText.setText (trackInfoAlbum);
                            albumText.setVisibility (View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (albumHeading != null)
                        {
                            albumHeading.setVisibility (View.GONE);
                        }
                        if (albumLine != null)
                        {
                            albumLine.setVisibility (View.GONE);
                        }
                        if (albumText != null)
                        {
                            albumText.setVisibility (View.GONE);
                        }
                    }

                    // Year
                    View yearHeading =
                        trackInfoView.findViewById (R.id.year_heading);
                    View yearLine =
                        trackInfoView.findViewById (R.id.year_line);
                    TextView yearText =
                        (TextView)trackInfoView.findViewById (R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length () > 0)
                    {
                        if (yearHeading != null)
                        {
                            yearHeading.setVisibility (View.VISIBLE);
                        }
                        if (yearLine != null)
                        {
                            yearLine.setVisibility (View.VISIBLE);
                        }
                        if (yearText != null)
                        {
                            yearText.setText (trackInfoYear);
                            yearText.setVisibility (View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (yearHeading != null)
                        {
                            yearHeading.setVisibility (View.GONE);
                        }
                        if (yearLine != null)
                        {
                            yearLine.setVisibility (View.GONE);
                        }
                        if (yearText != null)
                        {
                            yearText.setVisibility (View.GONE);
                        }
                    }

                    // Shoutcast
                    View shoutcastHeading =
                        trackInfoView.findViewById (R.id.shoutcast_heading);
                    View shoutcastLine =
                        trackInfoView.findViewById (R.id.shoutcast_line);
                    TextView shoutcastText =
                        (TextView)trackInfoView.findViewById (R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length () > 0)
                    {
                        if (shoutcastHeading != null)
                        {
                            shoutcastHeading.setVisibility (View.VISIBLE);
                        }
                        if (shoutcastLine != null)
                        {
                            shoutcastLine.setVisibility (View.VISIBLE);
                        }
                        if (shoutcastText != null)
                        {
                            shoutcastText.setText (trackInfoShoutcast);
                            shoutcastText.setVisibility (View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (shoutcastHeading != null)
                        {
                            shoutcastHeading.setVisibility (View.GONE);
                        }
                        if (shoutcastLine != null)
                        {
                            shoutcastLine.setVisibility (View.GONE);
                        }
                        if (shoutcastText != null)
                        {
                            shoutcastText.setVisibility (View.GONE);
                        }
                    }

                    // Description
                    View descriptionHeading =
                        trackInfoView.findViewById (R.id.description_heading);
                    View descriptionLine =
                        trackInfoView.findViewById (R.id.description_line);
                    TextView descriptionText =
                        (TextView)trackInfoView.findViewById (R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length () > 0)
                    {
                        if (descriptionHeading != null)
                        {
                            descriptionHeading.setVisibility (View.VISIBLE);
                        }
                        if (descriptionLine != null)
                        {
                            descriptionLine.setVisibility (View.VISIBLE);
                        }
                        if (descriptionText != null)
                        {
                            descriptionText.setText (trackInfoDescription);
                            descriptionText.setVisibility (View.VISIBLE);

                            // The restore is posted so it runs after the dialog lays out its text.
                            // Restoring before layout could clip the saved offset.
                            final ScrollView scrollView =
                                (ScrollView) trackInfoView.findViewById (R.id.scrollview);
                            if (scrollView != null)
                            {
                                scrollView.post (new Runnable ()
                                {
                                    @Override
                                    public void run ()
                                    {
                                        scrollView.scrollTo (0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    }
                    else
                    {
                        if (descriptionHeading != null)
                        {
                            descriptionHeading.setVisibility (View.GONE);
                        }
                        if (descriptionLine != null)
                        {
                            descriptionLine.setVisibility (View.GONE);
                        }
                        if (descriptionText != null)
                        {
                            descriptionText.setVisibility (View.GONE);
                        }
                    }
                }
                break;
            }
            case 3: /*TRACK_INFO_PROGRESS_DIALOG*/
            {
                final AudioItem item = trackInfoItem;
                if (item != null)
                {
                    // The lookup depends on the item. A live stream uses MetadataLoader, an asset
                    // file uses AssetInfoTask on its file descriptor, and any other uri uses
                    // StreamInfoTask. Each result reaches showTrackInfo through its listener.
                    if (item.type.isLiveStream ())
                    {
                        // A live stream whose uri equals lastBadHtml skips the network lookup and
                        // shows the dialog with empty metadata.
                        if (isNewBadHtml (item.uri))
                        {
                            trackInfoItem = item;
                            MetadataLoader.ResultListener listener =
                                new Audio177948$16 (this, item);

                            MetadataLoader task = new MetadataLoader (listener);
                            trackInfoTask = task;
                            task.execute (new String[] { item.uri });
                        }
                        else
                        {
                            showTrackInfo (item, TrackMetadata2.empty ());
                        }
                    }
                    else
                    {
                        trackInfoItem = item;
                        MetadataCallback listener =
                            new Audio177948$17 (this, item);
                        if (item.isAsset ())
                        {
                            AssetInfoTask task =
                                    new AssetInfoTask (listener);
                            trackInfoTask = task;
                            try
                            {
                                String uriString = item.uri;
                                String folder = playlist != null ? playlist.folder : null;
                                // Asset paths are relative to the playlist folder. For example,
                                // folder "tracks" and uri "a.mp3" open "tracks/a.mp3", while an
                                // empty or null folder leaves the uri as is.
                                if (folder != null && ! "".equals (folder))
                                {
                                    uriString = folder + "/" + uriString;
                                }
                                task.execute (new AssetFileDescriptor[] { getAssets ().openFd (uriString) });
                            }
                            catch (IOException e)
                            {
                                // When the asset cannot be opened, the lookup state is cleared and
                                // an error runnable is posted to the UI thread instead of leaving
                                // the progress dialog waiting.
                                e.printStackTrace ();
                                trackInfoTask = null;
                                trackInfoItem = null;
                                if (handler != null)
                                {
                                    handler.post (new Audio177948$18 (this, item));
                                }
                            }
                        }
                        else
                        {
                            StreamInfoTask task =
                                new StreamInfoTask (listener);
                            trackInfoTask = task;
                            task.execute (new String[] { item.uri });
                        }
                    }
                }
                else
                {
                    // Without an item there is nothing to look up; an error runnable is posted and
                    // the failure logged.
                    if (handler != null)
                    {
                        handler.post (new Audio177948$19 (this));
                    }
                    Analytics.logEvent ("Audio", "Show Track Info", "Error (AudioItem null)");
                }
                break;
            }
        }
    }

    /**
     * Checks the submenu entry that matches the current modes; an unmatched repeat mode falls back
     * to the "off" entry.
     */
    @Override
    public boolean onPrepareOptionsMenu (Menu menu)
    {
        MenuItem shuffleModeMenu =
            menu.findItem (R.id.shuffle_mode);
        if (shuffleModeMenu != null)
        {
            SubMenu sub = shuffleModeMenu.getSubMenu ();
            if (sub != null)
            {
                MenuItem shuffleModeItem =
                    (getShuffleMode () == Playlist.ShuffleMode.SEQUENTIAL) ?
                    sub.findItem (R.id.shuffle_mode_off)
                    :
                    sub.findItem (R.id.shuffle_mode_on);
                if (shuffleModeItem != null)
                {
                    shuffleModeItem.setChecked (true);
                }
            }
        }

        MenuItem repeatModeMenu =
                menu.findItem (R.id.repeat_mode);
        if (repeatModeMenu != null)
        {
            SubMenu sub = repeatModeMenu.getSubMenu ();
            if (sub != null)
            {
                int id = R.id.repeat_mode_off;
                switch (getRepeatMode ())
                {
                    case OFF:
                        id = R.id.repeat_mode_off;
                        break;
                    case ALL_TRACKS:
                        id = R.id.repeat_mode_all;
                        break;
                    case ONE_TRACK:
                        id = R.id.repeat_mode_single;
                        break;
                    default:
                        break;
                }
                MenuItem repeatModeItem = sub.findItem (id);
                if (repeatModeItem != null)
                {
                    repeatModeItem.setChecked (true);
                }
            }
        }

        return super.onPrepareOptionsMenu (menu);
    }

    @Override
    public boolean onOptionsItemSelected (MenuItem item)
    {
        boolean consumed = false;
        int itemId = item.getItemId ();

        // consumed stays false for the shuffle items and for the repeat items when there is no
        // playlist, so those calls also reach the superclass.
        switch (itemId)
        {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show ();
                consumed = true;
                break;
            // The scroll position is saved before the list is rebuilt, so refreshPlaylistView can
            // return to it after expansion.
            case R.id.refresh:
                saveListPosition ();
                expandPlaylist ();
                getEventName ();
                getString (R.string.Audio177948_activity_title);
                Analytics.trackEvent ("Audio",
                                     "Refresh",
                                     "Audio177948");
                Analytics.logEvent ("Audio", "Refresh", null);
                consumed = true;
                break;
            case R.id.stop:
                if (audioService != null)
                {
                    Intent intent = new Intent (audioService.getStopAction (),
                            null,
                            this,
                            audioService.getClass ());
                    startService (intent);
                }
                consumed = true;
                break;
            // The share text prefers the service's now-playing text, formatted into the "listening
            // to" string, plus the item's uri when the item is remote. Without a track in the
            // service, the playlist's current item is described instead. An empty result falls
            // back to AdGate.getTitle with currentTrackIndex.
            case R.id.share:
            {
                String content = "";

                if (audioService != null && audioService.hasTrack ())
                {
                    String track = audioService.getNowPlayingText ();
                    // A now-playing text equal to the "no track" string is not shared as if it
                    // were a title.
                    if (track != null
                            && track.length () > 0
                        && ! track.equals (getString (R.string.no_track)))
                    {
                        content = getString (R.string.listening_to, track);
                    }
                    // else no content
                    AudioItem audioItem = audioService.getCurrentItem ();
                    if (audioItem != null)
                    {
                        if (audioItem.isRemote ())
                        {
                            if (content.length () > 0)
                            {
                                content = content + " ";
                            }
                            content = content + audioItem.uri;
                        }
                    }
                }
                else
                {
                    if (playlist != null && playlist.getCurrentIndex () != -1)
                    {
                        AudioItem audioItem = playlist.getCurrentItem ();
                        content = describeItem (audioItem);
                    }
                }

                if (content.length () == 0)
                {
                    content = getString (R.string.listening_to, AdGate.getTitle (this, currentTrackIndex));
                }

                Intent shareIntent = new Intent (android.content.Intent.ACTION_SEND);
                shareIntent.setType ("text/plain");
                shareIntent.putExtra (Intent.EXTRA_TEXT, content);

                startActivity (shareIntent);
                consumed = true;
                break;
            }

            case R.id.shuffle_mode_off:
                setShuffleMode (Playlist.ShuffleMode.SEQUENTIAL, null);
                break;

            case R.id.shuffle_mode_on:
                setShuffleMode (Playlist.ShuffleMode.SHUFFLE, null);
                break;

            case R.id.repeat_mode_single:
                if (playlist != null)
                {
                    setRepeatMode (Playlist.RepeatMode.ONE_TRACK, null);
                    consumed = true;
                }
                break;

            case R.id.repeat_mode_all:
                if (playlist != null)
                {
                    setRepeatMode (Playlist.RepeatMode.ALL_TRACKS, null);
                    consumed = true;
                }
                break;

            case R.id.repeat_mode_off:
                if (playlist != null)
                {
                    setRepeatMode (Playlist.RepeatMode.OFF, null);
                    consumed = true;
                }
                break;

            default:
                break;
        }
        return (consumed || super.onOptionsItemSelected (item));
    }

    /**
     * The item id carries the track index and the group id the action. An id of -1, or an unknown
     * group, goes to the superclass. The groups for track info, ringtone, notification, alarm and
     * share are added in onCreateItemContextMenu; the cache and play groups are handled here as
     * well.
     */
    @Override
    public boolean onContextItemSelected (MenuItem item)
    {
        int trackIndex = item.getItemId ();
        if (trackIndex != -1)
        {
            switch (item.getGroupId ())
            {
                case 6: // track info
                {
                    if (playlist != null)
                    {
                        AudioItem audioItem = playlist.getItem (trackIndex);
                        if (audioItem != null)
                        {
                            trackInfoItem = audioItem;
                            showDialog (3);
                        }
                    }
                    break;
                }
                // Setting a sound needs two grants: write-settings first, then external storage in
                // checkRingtonePermission. The codes 1, 2 and 3 map to ringtone, notification and
                // alarm sounds.
                case 1: // ringtone
                    if (ringtoneEnabled)
                    {
                        if (canWriteSettings ())
                        {
                            checkRingtonePermission (1, trackIndex);
                        }
                        else
                        {
                            requestWriteSettings (1, trackIndex);
                        }
                    }
                    break;

                case 2: // notification sound
                    if (notificationEnabled)
                    {
                        if (canWriteSettings ())
                        {
                            checkRingtonePermission (2, trackIndex);
                        }
                        else
                        {
                            requestWriteSettings (2, trackIndex);
                        }
                    }
                    break;

                case 3: // alarm sound
                    if (alarmEnabled)
                    {
                        if (canWriteSettings ())
                        {
                            checkRingtonePermission (3, trackIndex);
                        }
                        else
                        {
                            requestWriteSettings (3, trackIndex);
                        }
                    }
                    break;

                case 4: // share
                    if (shareEnabled)
                    {
                        Intent sendIntent = null;
                        if (playlist != null)
                        {
                            AudioItem audioItem = playlist.getItem (trackIndex);
                            if (audioItem != null)
                            {
                                String content = describeItem (audioItem);

                                if (content.length () == 0)
                                {
                                    content = getString (R.string.listening_to, AdGate.getTitle (this, currentTrackIndex));
                                }

                                sendIntent = new Intent (android.content.Intent.ACTION_SEND);
                                sendIntent.setType ("text/plain");
                                sendIntent.putExtra (Intent.EXTRA_TEXT, content);
                            }
                            else
                            {
                                Toast.makeText (this,
                                    R.string.error_could_not_get_selected_item,
                                    Toast.LENGTH_LONG).show ();
                            }
                        }
                        else
                        {
                            Toast.makeText (this,
                                R.string.error_no_playlist,
                                Toast.LENGTH_LONG).show ();
                        }
                        if (sendIntent != null)
                        {
                            startActivity (sendIntent);
                        }
                    }
                    break;

                // Downloads the track and plays it when done. A PLAY intent for the service,
                // carrying the playlist id, the manager's action prefix and a pending intent that
                // reloads the playlist file, is wrapped in a PendingIntent. The cache service
                // fires it after the download. Fresh IdGenerator request codes keep the pending
                // intents from matching earlier ones, which flag 0 would otherwise reuse.
                case 11: // download to cache, then play
                    if (playlist != null)
                    {
                        AudioItem audioItem = playlist.getItem (trackIndex);
                        if (audioItem != null)
                        {
                            if (audioItem.isDownloadable () && ! audioItem.type.isLiveStream ())
                            {
                                int notiid = IdGenerator.next ();
                                Playlist playlist = this.playlist;
                                String title = audioItem.title;
                                Intent audioIntent = new Intent ("com.belnorex.bible.king.james.audio.action.PLAY",
                                        null,
                                        this,
                                        AudioService.class);
                                audioIntent.putExtra ("com.belnorex.bible.king.james.extra.TRACK_INDEX", trackIndex);
                                audioIntent.putExtra ("com.belnorex.bible.king.james.extra.PLAYER_TYPE", 0);
                                if (playlist != null)
                                {
                                    audioIntent.putExtra ("com.belnorex.bible.king.james.extra.PLAYLIST_ID", playlist.id);
                                }
                                audioIntent.putExtra ("com.belnorex.bible.king.james.extra.PLAYLIST_MANAGER_PREFIX",
                                                       Audio177948_PlaylistManager.getActionPrefix ());
                                if (title != null && ! title.isEmpty ())
                                {
                                    audioIntent.putExtra ("com.belnorex.bible.king.james.extra.TITLE", title);
                                }
                                Intent playlistLoadIntent =
                                    Audio177948_PlaylistManager.createLoadIntent (this,
                                                                             "Audio177948_playlist.json");
                                PendingIntent playlistLoadPendingIntent =
                                    PendingIntent.getService (this,
                                                              IdGenerator.next (),
                                                              playlistLoadIntent,
                                                              0);
                                audioIntent.putExtra ("com.belnorex.bible.king.james.extra.PLAYLIST_LOAD_INTENT",
                                                       playlistLoadPendingIntent);
                                PendingIntent autoplayIntent =
                                    PendingIntent.getService (this,
                                                              notiid,
                                                              audioIntent,
                                                              0);
                                if (autoplayIntent == null)
                                {
                                    Toast.makeText (this,
                                        R.string.error_unable_to_start_audio_service,
                                        Toast.LENGTH_LONG).show ();
                                }
                                else
                                {
                                    // A bound cache service gets the call directly. Otherwise the
                                    // same request is started through the DOWNLOAD action with the
                                    // autoplay intent as an extra.
                                    AudioCacheService cacheService = this.cacheService;
                                    if (cacheService != null)
                                    {
                                        cacheService.startDownload (audioItem.uri, false, true, autoplayIntent);
                                    }
                                    else
                                    {
                                        Intent cacheIntent =
                                                new Intent ("com.belnorex.bible.king.james.AudioCache.action.DOWNLOAD",
                                                        null,
                                                        getApplicationContext (),
                                                        AudioCacheService.class);
                                        cacheIntent.putExtra ("com.belnorex.bible.king.james.extra.FROM_URI", audioItem.uri);
                                        cacheIntent.putExtra ("com.belnorex.bible.king.james.extra.AUTOPLAY", true);
                                        cacheIntent.putExtra ("com.belnorex.bible.king.james.extra.AUTOPLAY_INTENT",
                                                               autoplayIntent);
                                        startService (cacheIntent);
                                    }
                                    getEventName ();
                                    getString (R.string.Audio177948_activity_title);
                                    Analytics.trackEvent ("Audio", "Play", "Audio177948");
                                }
                            }
                        }
                    }
                    break;

                case 14: // play cached track
                    trackIndex = item.getItemId ();
                    playTrack (trackIndex);
                    getEventName ();
                    getString (R.string.Audio177948_activity_title);
                    Analytics.trackEvent ("Audio",
                                         "Play",
                                         "Audio177948");
                    break;

                case 15: // play uncached track
                    trackIndex = item.getItemId ();
                    playTrack (trackIndex);
                    getEventName ();
                    getString (R.string.Audio177948_activity_title);
                    Analytics.trackEvent ("Audio",
                                         "Play",
                                         "Audio177948");
                    break;

                // Pauses, stops or restarts only the service's current track of this playlist; any
                // other row does nothing here.
                case 16: // pause cached track
                    trackIndex = item.getItemId ();
                    if (trackIndex != -1)
                    {
                        if (audioService != null && playlist != null)
                        {
                            boolean isSameItem =
                                    playlist.isSamePlaylist (audioService.getPlaylist ());

                            if (isSameItem && playlist.isCurrentIndex (trackIndex))
                            {
                                audioService.startIndex = 0;
                                audioService.setAutoResume (false);
                                Intent intent = new Intent (audioService.getPauseAction (),
                                        null,
                                        this,
                                        audioService.getClass ());
                                startService (intent);
                            }
                        }
                    }
                    break;

                case 17: // stop cached track
                    trackIndex = item.getItemId ();
                    if (trackIndex != -1)
                    {
                        if (audioService != null && playlist != null)
                        {
                            boolean isSameItem =
                                playlist.isSamePlaylist (audioService.getPlaylist ());

                            if (isSameItem && playlist.isCurrentIndex (trackIndex))
                            {
                                audioService.startIndex = 0;
                                audioService.setAutoResume (false);
                                Intent intent = new Intent (audioService.getStopAction (),
                                        null,
                                        this,
                                        audioService.getClass ());
                                startService (intent);
                            }
                        }
                    }
                    break;

                // A restart seeks to zero and resets the cache record's size. A row that is not
                // the current track only has its record reset, provided the cache service is
                // bound.
                case 18: // restart cached track
                    trackIndex = item.getItemId ();
                    if (trackIndex != -1)
                    {
                        if (audioService != null && playlist != null)
                        {
                            boolean isSameItem =
                                    playlist.isSamePlaylist (audioService.getPlaylist ());

                            if (isSameItem && playlist.isCurrentIndex (trackIndex))
                            {
                                audioService.startIndex = 0;
                                audioService.setAutoResume (false);
                                audioService.seekTo (0/*msec*/);
                                if (cacheService != null)
                                {
                                    cacheService.setItemSize (playlist.getUri (trackIndex), 0);
                                }
                                RecyclerView.Adapter adapter = list.getAdapter ();
                                if (adapter != null)
                                {
                                    adapter.notifyDataSetChanged ();
                                }
                            }
                            else if (cacheService != null)
                            {
                                cacheService.setItemSize (playlist.getUri (trackIndex), 0);
                                RecyclerView.Adapter adapter = list.getAdapter ();
                                if (adapter != null)
                                {
                                    adapter.notifyDataSetChanged ();
                                }
                            }
                        }
                    }
                    break;

                // Deletes through the bound cache service, or through a DELETE intent when it is
                // not bound.
                case 19: // erase cached file
                    trackIndex = item.getItemId ();
                    if (playlist != null)
                    {
                        AudioItem listItem = playlist.getItem (trackIndex);
                        if (listItem != null)
                        {
                            if (cacheService == null)
                            {
                                Intent cacheIntent =
                                    new Intent ("com.belnorex.bible.king.james.AudioCache.action.DELETE",
                                        null,
                                        getApplicationContext (),
                                        AudioCacheService.class);
                                cacheIntent.putExtra ("com.belnorex.bible.king.james.extra.FROM_URI", listItem.uri);
                                startService (cacheIntent);
                            }
                            else
                            {
                                cacheService.deleteItem (listItem.uri);
                            }
                        }
                    }
                    break;

                case 12: // download to cache
                    if (playlist != null)
                    {
                        AudioItem listItem = playlist.getItem (trackIndex);
                        if (listItem != null)
                        {
                            if (listItem.isDownloadable ()
                                    && ! listItem.type.isLiveStream ())
                            {
                                if (cacheService == null)
                                {
                                    Intent cacheIntent =
                                        new Intent ("com.belnorex.bible.king.james.AudioCache.action.DOWNLOAD",
                                                    null,
                                                    getApplicationContext (),
                                                    AudioCacheService.class);
                                    cacheIntent.putExtra ("com.belnorex.bible.king.james.extra.FROM_URI", listItem.uri);
                                    cacheIntent.putExtra ("com.belnorex.bible.king.james.extra.AUTOPLAY", false);
                                    startService (cacheIntent);
                                }
                                else
                                {
                                    cacheService.download (listItem.uri);
                                }
                            }
                        }
                    }
                    break;

                // Cancelling needs the bound cache service; there is no intent fallback.
                case 13: // cancel cache download
                    if (playlist != null && cacheService != null)
                    {
                        AudioItem listItem = playlist.getItem (trackIndex);
                        if (listItem != null)
                        {
                            cacheService.cancelDownload (listItem.uri);
                        }
                    }
                    break;

                default:
                    return super.onContextItemSelected (item);
            }
        }
        else
        {
            return super.onContextItemSelected (item);
        }
        return true;
    }

    /**
     * The group ids added here must match the cases in onContextItemSelected. The ringtone entry
     * is added only on a telephony device, and an index the playlist rejects gives an empty menu.
     */
    @Override
    public final void onCreateItemContextMenu (ContextMenu menu,
                                     int itemIndex)
    {
        if (Audio177948.this.playlist != null
                &&
            Audio177948.this.playlist.isValidIndex (itemIndex))
        {
            AudioItem item =
                    Audio177948.this.playlist.getItem (itemIndex);
            if (item != null)
            {
                menu.setHeaderTitle (item.title);
                menu.add (6, itemIndex, 0, R.string.audio_context_menu_track_info);
            }
            else
            {
                menu.setHeaderTitle (R.string.audio_context_menu_title);
            }
            if (Audio177948.this.ringtoneEnabled && isTelephonyDevice ())
            {
                menu.add (1, itemIndex, 0, R.string.audio_context_menu_ringtone);
            }
            if (Audio177948.this.notificationEnabled)
            {
                menu.add (2, itemIndex, 0, R.string.audio_context_menu_notification_sound);
            }
            if (Audio177948.this.alarmEnabled)
            {
                menu.add (3, itemIndex, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (Audio177948.this.shareEnabled)
            {
                menu.add (4, itemIndex, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    public final void onItemClick (int position)
    {
        // A negative position, such as a click on a row no longer bound to the adapter, is
        // ignored.
        if (position < 0)
        {
            return;
        }
        playTrack (position);
        getEventName ();
        getString (R.string.Audio177948_activity_title);
        Analytics.trackEvent ("Audio",
                             "Play",
                             "Audio177948");
    }

    // called from the context menu or on item click
    private void playTrack (int trackIndex)
    {
        // The current index is always moved. Playback starts only when the adapter has an item at
        // that index and a service reference exists; the service gets this playlist and a PLAY
        // intent for the index.
        if (playlist != null)
        {
            playlist.setCurrentIndex (trackIndex);
        }
        AudioListAdapter adapter = (AudioListAdapter) list.getAdapter ();
        AudioItem item = adapter != null ? (AudioItem) adapter.getItem (trackIndex) : null;
        if (item != null && audioService != null)
        {
            // Add this playlist to AudioService
            audioService.setPlaylist (playlist);
            audioService.startIndex = 0;
            audioService.setAutoResume (false);

            // Play specified track via Intent to AudioService.
            Intent intent = new Intent (audioService.getPlayAction (),
                    null,
                    this,
                    audioService.getClass ());
            intent.putExtra ("com.belnorex.bible.king.james.extra.TRACK_INDEX", trackIndex);
            startService (intent);
            // Dropped so the next setTrackTitle looks the view up again.
            trackTitleView = null;
            // A reference without a binding is what remains after onServiceDisconnected, which
            // clears serviceBound but keeps audioService; binding again with the play intent
            // reconnects.
            if (! serviceBound)
            {
                serviceBinding = true;
                bindService (intent, serviceConnection, Context.BIND_AUTO_CREATE);
            }
            else
            {
                updateControls ();
            }
        }
    }

    /**
     * Play sends the playlist's current index, or 0 with no playlist. Previous and next go through
     * the service only while it plays this playlist; otherwise they move the local index and
     * redraw the rows. Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF.
     */
    @Override
    public void onClick (View v)
    {
        if (v != null)
        {
            int id = v.getId ();
            if (id == R.id.play)
            {
                if (audioService != null)
                {
                    // Add this playlist to AudioService
                    audioService.setPlaylist (playlist);
                    audioService.startIndex = 0;

                    // Play specified track via Intent to AudioService.
                    Intent intent = new Intent (audioService.getPlayAction (),
                            null,
                            this,
                            audioService.getClass ());
                    intent.putExtra ("com.belnorex.bible.king.james.extra.TRACK_INDEX",
                            playlist != null ? playlist.getCurrentIndex () : 0);
                    intent.putExtra ("com.belnorex.bible.king.james.extra.PLAYER_TYPE", 0);
                    startService (intent);
                    getEventName ();
                    getString (R.string.Audio177948_activity_title);
                    Analytics.trackEvent ("Audio",
                            "Play",
                            "Audio177948");
                }
            }
            else if (id == R.id.pause)
            {
                if (audioService != null)
                {
                    Intent intent =
                            new Intent (audioService.getPauseAction (),
                                null,
                                this,
                                audioService.getClass ());
                    startService (intent);
                }
            }
            else if (id == R.id.stop)
            {
                if (audioService != null)
                {
                    Intent intent =
                            new Intent (audioService.getStopAction (),
                                null,
                                this,
                                audioService.getClass ());
                    startService (intent);
                }
            }
            else if (id == R.id.prev)
            {
                // isPlayingThisPlaylist includes the null check on audioService, so the service
                // calls below are guarded.
                if (isPlayingThisPlaylist ())
                {
                    Intent intent =
                        new Intent (audioService.getPreviousAction (),
                                    null,
                                    this,
                                    audioService.getClass ());
                    startService (intent);
                }
                else if (playlist != null)
                {
                    playlist.previous ();
                    RecyclerView.Adapter adapter = list.getAdapter ();
                    if (adapter != null)
                    {
                        adapter.notifyDataSetChanged ();
                    }
                }
                else
                {
                    Toast.makeText (this, R.string.error_no_playlist, Toast.LENGTH_LONG).show ();
                }
            }
            else if (id == R.id.next)
            {
                if (isPlayingThisPlaylist ())
                {
                    Intent intent =
                            new Intent (audioService.getNextAction (),
                                    null,
                                    this,
                                    audioService.getClass ());
                    startService (intent);
                }
                else if (playlist != null)
                {
                    playlist.next (Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = list.getAdapter ();
                    if (adapter != null)
                    {
                        adapter.notifyDataSetChanged ();
                    }
                }
                else
                {
                    Toast.makeText (this, R.string.error_no_playlist, Toast.LENGTH_LONG).show ();
                }
            }
            else if (id == R.id.indicator_shuffle)
            {
                if (getShuffleMode () == Playlist.ShuffleMode.SEQUENTIAL)
                {
                    setShuffleMode (Playlist.ShuffleMode.SHUFFLE, getString (R.string.audio_shuffle_is_on));
                }
                else
                {
                    setShuffleMode (Playlist.ShuffleMode.SEQUENTIAL, getString (R.string.audio_shuffle_is_off));
                }
            }
            else if (id == R.id.indicator_repeat)
            {
                Playlist.RepeatMode mode = getRepeatMode ();
                switch (mode)
                {
                    case OFF:
                        setRepeatMode (Playlist.RepeatMode.ONE_TRACK, getString (R.string.repeating_current_song));
                        break;

                    case ONE_TRACK:
                        setRepeatMode (Playlist.RepeatMode.ALL_TRACKS, getString (R.string.repeating_all_songs));
                        break;

                    case ALL_TRACKS:
                        setRepeatMode (Playlist.RepeatMode.OFF, getString (R.string.repeat_is_off));
                        break;

                    default:
                        break;
                }
            }
        }
    }

    /**
     * One-second poll that moves the seek bar and time label. It stops when the service reference
     * or seek bar is gone, or when playback stops; updateControls restarts it.
     */
    private Runnable progressRunnable =
        new Runnable ()
        {
            @Override
            public void run ()
            {
                if (audioService == null)
                {
                    return;
                }
                if (seekBar == null)
                {
                    // activity went away?
                    return;
                }
                else
                {
                    int position = audioService.getPosition ();
                    if (position != -1)
                    {
                        seekBar.setProgress (position);
                        setCurrentTime (TimeFormatter.format (position));
                    }
                    else
                    {
                        seekBar.setProgress (position);
                        setCurrentTime ("0:00");
                    }
                    if (audioService.isPlaying ())
                    {
                        seekBar.postDelayed (this, 1000L);
                    }
                }
            }
        };

    /**
     * The callback order matters. It stores the service, updates controls and blinking, then
     * settles which playlist object both sides use, and only then plays any auto-play or pending
     * track, so playTrack sees the settled playlist.
     */
    private ServiceConnection serviceConnection =
        new ServiceConnection ()
        {
            @Override
            public void onServiceConnected (ComponentName name,
                                            IBinder service)
            {
                // The binder exposes the service through serviceRef; get() may yield null, hence
                // the null checks that follow.
                audioService = (AudioService) ((ServiceBinder) service).serviceRef.get ();
                serviceBound = true;
                updateControls ();
                if (audioService != null)
                {
                    boolean isPlayingThisPlaylist = isPlayingThisPlaylist ();

                    if (isPlayingThisPlaylist &&
                        audioService.getState () == AudioService.PlaybackState.Paused)
                    {
                        // Start blinking time indicator
                        if (blinkTimer != null)
                            blinkTimer.start ();
                    }
                }
                if (playlist != null && audioService != null)
                {
                    // Try to get most recent playlist from AudioService
                    Playlist newPlaylist = audioService.getPlaylist ();

                    // If no playlist, set ours in AudioService
                    if (newPlaylist == null || newPlaylist.size () == 0)
                    {
                        audioService.setPlaylist (playlist);
                        audioService.startIndex = 0;
                        audioService.setAutoResume (false);
                    }
                    else if (playlist.isSamePlaylist (newPlaylist))
                    {
                        playlist = newPlaylist;
                        audioService.startIndex = 0;
                        audioService.setAutoResume (false);
                        AudioListAdapter adapter =
                            (AudioListAdapter)list.getAdapter ();
                        if (adapter != null)
                        {
                            adapter.setPlaylist (newPlaylist);
                        }
                    }
                    // An explicit auto-play track wins over the pending-load request, and either
                    // one clears pendingPlaylistLoad.
                    if (autoPlayTrack >= 0)
                    {
                        playTrack (autoPlayTrack);
                        autoPlayTrack = -1;
                        pendingPlaylistLoad = false;
                    }
                    else if (pendingPlaylistLoad)
                    {
                        playTrack (0);
                        pendingPlaylistLoad = false;
                    }
                }
                updateShuffleIcon (getShuffleMode ());
                updateRepeatIcon (getRepeatMode ());
            }

            @Override
            public void onServiceDisconnected (ComponentName name)
            {
                // Only the flag is cleared; audioService keeps its reference, which lets playTrack
                // detect the state and bind again.
                serviceBound = false;
            }
        };

    /**
     * On each cache connection, the current cache file is set, the named file is merged through
     * mergeAndDelete, and a new sync pass starts. The pass is started only after setCurrentFile,
     * so it works on the file just chosen.
     */
    private ServiceConnection cacheConnection =
            new ServiceConnection ()
            {
                @Override
                public void onServiceConnected (ComponentName name,
                                                IBinder service)
                {
                    cacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get ();
                    cacheBound = true;
                    cacheService.setCurrentFile ("audio_cache.dat");
                    cacheService.mergeAndDelete ("Audio177948_cache.dat");
                    cacheTask = new CacheSyncTask ();
                    cacheTask.activity = Audio177948.this;
                    cacheTask.execute ();
                }

                @Override
                public void onServiceDisconnected (ComponentName name)
                {
                    cacheBound = false;
                    playlistHelper = null;
                }
            };

    /**
     * Flips on every blink tick; the label is made visible when it was true and invisible when it
     * was false.
     */
    private boolean blinking;
    private final Handler handler = new Handler ();
    private BlinkTimer blinkTimer =
            new BlinkTimer
                (new Runnable ()
                {
                    @Override
                    public void run ()
                    {
                        if (currentTimeView != null)
                        {
                            if (blinking)
                            {
                                currentTimeView.setVisibility (View.VISIBLE);
                            }
                            else
                            {
                                currentTimeView.setVisibility (View.INVISIBLE);
                            }
                            blinking = ! blinking;
                        }
                    }
                });


    /**
     * Expands the refresh item's action view as a spinner. If the menu is not built yet, the
     * request is kept in startProgressWhenReady for onCreateOptionsMenu.
     */
    private void startRefreshAnimation ()
    {
        if (refreshMenuItem != null)
        {
            android.support.v4.view.MenuItemCompat.expandActionView (refreshMenuItem);
            startProgressWhenReady = false;
        }
        else
        {
            startProgressWhenReady = true;
        }
    }

    /**
     * Clears the deferred request too, so a menu built later does not start a spinner that is
     * already over.
     */
    private void stopRefreshAnimation ()
    {
        if (refreshMenuItem != null)
        {
            android.support.v4.view.MenuItemCompat.collapseActionView (refreshMenuItem);
        }
        startProgressWhenReady = false;
    }

    /**
     * Restores visibility so a label caught in its invisible phase does not stay hidden. Nothing
     * happens if the time label has not been looked up yet.
     */
    private void stopBlinking ()
    {
        if (blinkTimer != null && currentTimeView != null)
        {
            blinkTimer.stop ();
            currentTimeView.setVisibility (View.VISIBLE);
        }
    }

    /**
     * The manager answers with PLAYLIST_LOADED, or with PLAYLIST_NOT_LOADED when the saved file is
     * missing or older than cacheTimeMillis, and that answer leads to an expansion.
     */
    private void startPlaylistLoad (long cacheTimeMillis)
    {
        Intent intent =
                new Intent ("com.belnorex.bible.king.james.Audio177948.PlaylistManager.action.LOAD",
                        null,
                        this,
                        Audio177948_PlaylistManager.class);
        intent.putExtra ("com.belnorex.bible.king.james.PlaylistManager.extra.FILENAME", "Audio177948_playlist.json");
        intent.putExtra ("com.belnorex.bible.king.james.PlaylistManager.extra.MAX_AGE_MILLISECS", cacheTimeMillis);
        startService (intent);
    }

    // Moves the service's playlist state over to a freshly loaded playlist
    private void transitionServicePlaylist (Playlist newPlaylist)
    {
        // When the service holds another playlist, it is left alone. When it holds a copy of this
        // one, the current track is carried over: first by the recorded index, then by looking the
        // service's current item up in the new list, by item and then by uri. Traced: the service
        // index is 3 but row 3 differs from the playing item; indexOf finds it at 5, so the new
        // index is 5. The player state is copied over, and the new playlist is installed.
        if (audioService != null && newPlaylist != null)
        {
            Playlist servicePlaylist =
                audioService.getPlaylist ();
            if (servicePlaylist != null)
            {
                Playlist.prepare ();
                // A service playlist matching the activity's present playlist skips the index
                // mapping; only the player state is copied.
                if (! servicePlaylist.matches (playlist))
                {
                    if (! servicePlaylist.isSamePlaylist (newPlaylist))
                    {
                        return;
                    }
                    int serviceTrackIndex = servicePlaylist.getCurrentIndex ();
                    if (serviceTrackIndex == -1
                        || ! AudioItem.areSame (servicePlaylist.getItem (serviceTrackIndex),
                                                audioService.getCurrentItem ()))
                    {
                        AudioItem currentServiceItem =
                                audioService.getCurrentItem ();
                        if (currentServiceItem != null)
                        {
                            serviceTrackIndex =
                                    newPlaylist.indexOf (currentServiceItem);
                            if (serviceTrackIndex == -1)
                                serviceTrackIndex =
                                        newPlaylist.indexOfUri (currentServiceItem.uri);
                        }
                        else
                        {
                            serviceTrackIndex = -1;
                        }
                    }
                    // A -1 or out-of-range index leaves the new playlist's current index
                    // unchanged.
                    if (newPlaylist.isValidIndex (serviceTrackIndex))
                    {
                        newPlaylist.setCurrentIndex (serviceTrackIndex);
                    }
                }
                newPlaylist.playerState =
                        audioService.getState ();
            }
            audioService.setPlaylist (newPlaylist);
            audioService.startIndex = 0;
        }
    }

    /**
     * Ends the lookup: nothing runs or is pending any more.
     */
    void cancelStopSleepTimer ()
    {
        trackInfoTask = null;
        trackInfoItem = null;
    }

    /**
     * The next info dialog opens at the top.
     */
    void refreshTrackInfo ()
    {
        trackInfoScrollY = 0;
    }

    /**
     * The info dialog is built afresh for the new info.
     */
    void refreshMoreTrackInfoButton ()
    {
        removeDialog (2);
    }

    /**
     * May be called from a worker thread. The task fields are cleared at once, and the dialog work
     * is posted to the UI thread. The comparison with TrackMetadata2.empty() is by reference, so
     * only that shared instance counts as no metadata.
     */
    void showTrackInfo (final AudioItem item, final TrackMetadata2 info)
    {
        trackInfoTask = null;
        trackInfoItem = null;
        if (handler != null)
        {
            handler.post (new Runnable ()
            {
                @Override
                public void run ()
                {
                    removeDialog (3);
                    String metadata = "";
                    if (info != null && info != TrackMetadata2.empty ())
                    {
                        String newLine =
                                System.getProperty ("line.separator");
                        // With a song title, the track title gets it after a blank line. For
                        // example, item title "Station" and song title "Hymn" give "Station", a
                        // blank line, then "Hymn"; an empty song title keeps just "Station".
                        trackInfoTitle = (info.getSongTitle ().length () > 0) ? (item.title + newLine + newLine + info.getSongTitle ()) : item.title;
                        // A nonzero status reads as online. The listener counts and bitrate are
                        // each formatted into their own string resource, one per line.
                        metadata = (getString ((info.status != 0) ? R.string.metadata_status_online : R.string.metadata_status_offline)
                                + newLine
                                + getString (R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners)
                                + newLine
                                + getString (R.string.metadata_peak_listeners, info.peakListeners)
                                + newLine
                                + getString (R.string.metadata_max_listeners, info.maxListeners)
                                + newLine
                                + getString (R.string.metadata_bitrate, info.bitrate));
                    }
                    else
                    {
                        trackInfoTitle = item.title;
                    }
                    trackInfoShoutcast = metadata;
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog (2);
                    Analytics.logEvent ("Audio",
                            "Show Track Info",
                            (isNewBadHtml (item.uri)
                                    ? ("Valid " + "7.html")
                                    : ("Invalid " + "7.html")));
                }
            });
        }
    }

    /**
     * SEQUENTIAL resets the drawable and uses the toolbar tint; SHUFFLE keeps the drawable and
     * uses the accent tint to show the mode is on.
     */
    private void updateShuffleIcon (Playlist.ShuffleMode mode)
    {
        ImageButton button =
            (ImageButton) findViewById (R.id.indicator_shuffle);
        if (button != null)
        {
            int tintColor;

            switch (mode)
            {
                case SEQUENTIAL:
                    button.setImageDrawable
                        (getResources ()
                         .getDrawable
                            (R.drawable.ic_shuffle_black_24dp));
                    tintColor = toolbarColor;

                    break;

                case SHUFFLE:
                    tintColor = this.accentColor;
                    break;

                default:
                    button.setImageDrawable
                        (getResources ()
                         .getDrawable (R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter (this.toolbarColor,
                                           PorterDuff.Mode.SRC_IN);
                    return;
            }

            button.setColorFilter (tintColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * The mode goes to the local playlist and to the service's playlist. The service's list is
     * shuffled again only when its order differs from the already shuffled local list, so a shared
     * object is not shuffled twice. The mode is saved under PLAYLIST_MODE, and the message is
     * toasted when not empty.
     */
    private void setShuffleMode (Playlist.ShuffleMode mode, String string)
    {
        if (playlist != null)
        {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE)
            {
                playlist.shuffle ();
            }
        }
        Playlist serviceList = null;
        if (audioService != null)
        {
            serviceList = audioService.getPlaylist ();
        }
        if (serviceList != null)
        {
            serviceList.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE)
            {
                if (playlist != null
                    ? ! serviceList.hasSameOrder (playlist)
                    : true)
                {
                    serviceList.shuffle ();
                }
            }
        }
        updateShuffleIcon (mode);
        SharedPreferences prefs = getPrefs ();
        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit ();
            if (editor != null)
            {
                editor.putString ("PLAYLIST_MODE", mode.name ());
                editor.commit ();
            }
        }
        if (string != null && string.length () > 0)
        {
            showToast (string);
        }
    }

    /**
     * ONE_TRACK swaps in the repeat-one drawable. ONE_TRACK and ALL_TRACKS use the accent tint,
     * and OFF uses the toolbar tint.
     */
    private void updateRepeatIcon (Playlist.RepeatMode mode)
    {
        ImageView button =
                (ImageView) findViewById (R.id.indicator_repeat);
        if (button != null)
        {
            int tintColor;

            switch (mode)
            {
                case OFF:
                    button.setImageDrawable
                        (getResources ().getDrawable (R.drawable.ic_repeat_black_24dp));
                    tintColor = toolbarColor;
                    break;

                case ONE_TRACK:
                    button.setImageDrawable
                        (getResources ().getDrawable (R.drawable.ic_repeat_one_black_24dp));
                    tintColor = accentColor;
                    break;

                case ALL_TRACKS:
                    button.setImageDrawable
                        (getResources ().getDrawable (R.drawable.ic_repeat_black_24dp));
                    button.setColorFilter (ThemeUtils.resolveColor (this, R.attr.colorPrimary));
                    tintColor = accentColor;
                    break;

                default:
                    button.setImageDrawable
                        (getResources ().getDrawable (R.drawable.ic_repeat_black_24dp));
                    button.setColorFilter (this.toolbarColor,
                                            PorterDuff.Mode.SRC_IN);
                    return;
            }

            button.setColorFilter (tintColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * The mode goes to the service first, then the local playlist, the icon and the REPEAT_MODE
     * preference. The toast shows only for a non-empty message, so menu choices, which pass null,
     * stay silent.
     */
    private void setRepeatMode (Playlist.RepeatMode mode, String string)
    {
        if (audioService != null)
        {
            audioService.setRepeatMode (mode);
        }
        if (playlist != null)
        {
            playlist.repeatMode = mode;
        }
        updateRepeatIcon (mode);
        SharedPreferences prefs = getPrefs ();
        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit ();
            if (editor != null)
            {
                editor.putString ("REPEAT_MODE", mode.name ());
                editor.commit ();
            }
        }
        if (string != null && string.length () > 0)
        {
            showToast (string);
        }
    }

    /**
     * Both buttons share one listener, which tells them apart by the which argument; cancelling
     * the dialog goes to the separate cancel listener.
     */
    private void showConfirmDialog (String message,
                                    DialogInterface.OnClickListener clickListener,
                                    DialogInterface.OnCancelListener cancelListener)
    {
        new android.support.v7.app.AlertDialog.Builder (this)
            .setMessage (message)
            .setPositiveButton (android.R.string.ok, clickListener)
            .setNegativeButton (android.R.string.cancel, clickListener)
            .setOnCancelListener (cancelListener)
            .create ()
            .show ();
    }

    /**
     * The pause button shows only when the player is playing and holds this playlist; in every
     * other case the play button shows. Exactly one of the two is visible once both are found.
     */
    private void updatePlayPauseButtons (boolean isPlaying)
    {
        boolean showPause = isPlaying && isPlayingThisPlaylist ();
        if (playButton == null)
        {
            playButton = (ImageButton) findViewById (R.id.play);
        }
        if (playButton != null)
        {
            if (showPause)
            {
                playButton.setVisibility (View.GONE);
            }
            else
            {
                playButton.setVisibility (View.VISIBLE);
            }
        }
        if (pauseButton == null)
        {
            pauseButton = (ImageButton) findViewById (R.id.pause);
        }
        if (pauseButton != null)
        {
            if (showPause)
            {
                pauseButton.setVisibility (View.VISIBLE);
                return;
            }
            pauseButton.setVisibility (View.GONE);
        }
    }

    /**
     * The stored preference wins. Because loadRepeatMode defaults to OFF whenever preferences are
     * available, the playlist and service fallbacks apply only when getPrefs returns null.
     */
    private Playlist.RepeatMode getRepeatMode ()
    {
        Playlist.RepeatMode mode = loadRepeatMode ();
        if (mode == null)
        {
            if (playlist !=null)
            {
                mode = playlist.repeatMode;
            }
            else if (audioService != null)
            {
                mode = audioService.getRepeatMode ();
            }
            else
            {
                mode = Playlist.RepeatMode.OFF;
            }
        }
        return mode;
    }

    private Playlist.ShuffleMode getShuffleMode ()
    {
        Playlist.ShuffleMode mode = loadShuffleMode ();
        if (mode == null)
        {
            if (playlist !=null)
            {
                mode = playlist.shuffleMode;
            }
            else if (audioService != null)
            {
                mode = audioService.getShuffleMode ();
            }
            else
            {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return mode;
    }

    /**
     * The playlist goes into the manager's static slot before the service starts, because the SAVE
     * action reads it from there rather than from the intent.
     */
    private void savePlaylist ()
    {
        Intent intent =
                new Intent ("com.belnorex.bible.king.james.Audio177948.PlaylistManager.action.SAVE",
                        null,
                        this,
                        Audio177948_PlaylistManager.class);
        intent.putExtra ("com.belnorex.bible.king.james.PlaylistManager.extra.FILENAME", "Audio177948_playlist.json");
        Audio177948_PlaylistManager.setCurrentPlaylist (playlist);
        startService (intent);
    }

    /**
     * True only when a service and a playlist exist and isSamePlaylist matches the service's
     * playlist.
     */
    private boolean isPlayingThisPlaylist ()
    {
        return ((audioService != null
                 && playlist != null
                 && playlist.isSamePlaylist (audioService.getPlaylist ())));
    }

    private Playlist.RepeatMode loadRepeatMode ()
    {
        Playlist.RepeatMode mode = null;

        SharedPreferences prefs = getPrefs ();
        if (prefs != null)
        {
            String modeName = prefs.getString ("REPEAT_MODE", Playlist.RepeatMode.OFF.name ());
            // valueOf throws if the stored name is no longer a RepeatMode constant.
            mode = Playlist.RepeatMode.valueOf (modeName);
        }

        return mode;
    }

    private Playlist.ShuffleMode loadShuffleMode ()
    {
        Playlist.ShuffleMode mode = null;

        SharedPreferences prefs = getPrefs ();
        if (prefs != null)
        {
            String modeName = prefs.getString ("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name ());
            // Same rule as for the repeat mode: an unknown stored name makes valueOf throw.
            mode = Playlist.ShuffleMode.valueOf (modeName);
        }

        return mode;
    }

    private static String getEventName ()
    {
        // Always yields "audio_event".
        return ("Audio".toLowerCase () + "_event");
    }

    /**
     * Seeds the manager's static slot with a playlist that has this id and the current modes but
     * no tracks. The four resource ids travel in the intent instead, so the manager builds the
     * tracks. Saving after expansion is requested, and the spinner runs until PLAYLIST_EXPANDED or
     * an ERROR_EXPANDING status.
     */
    private void expandPlaylist ()
    {
        Intent intent = new Intent ("com.belnorex.bible.king.james.Audio177948.PlaylistManager.action.EXPAND",
            null,
            getApplicationContext (),
            Audio177948_PlaylistManager.class);

        Playlist.PlaylistExpander expander =
            new Playlist.PlaylistExpander (this);
        expander.id = "Audio177948/playlist_89";
        expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        expander.shuffleMode = getShuffleMode ();
        expander.repeatMode = getRepeatMode ();
        expander.ownerClass = this.getClass ().getName ();
        Audio177948_PlaylistManager.setCurrentPlaylist (expander.build ());

        int filesRes = R.array.Audio177948_track_files;
        int titlesRes = R.array.Audio177948_track_titles;
        int descriptionsRes = R.array.Audio177948_track_descriptions;
        int typesRes = R.array.Audio177948_track_types;
        intent.putExtra ("com.belnorex.bible.king.james.PlaylistManager.extra.FILES_RES_ID", filesRes);
        intent.putExtra ("com.belnorex.bible.king.james.PlaylistManager.extra.TITLES_RES_ID", titlesRes);
        intent.putExtra ("com.belnorex.bible.king.james.PlaylistManager.extra.DESCRIPTIONS_RES_ID", descriptionsRes);
        intent.putExtra ("com.belnorex.bible.king.james.PlaylistManager.extra.TRACK_TYPES_RES_ID", typesRes);
        intent.putExtra ("com.belnorex.bible.king.james.PlaylistManager.extra.FILENAME", "Audio177948_playlist.json");
        intent.putExtra ("com.belnorex.bible.king.james.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService (intent);

        startRefreshAnimation ();
    }

    /**
     * A titled item gives its title plus whichever of artist, album and year are present, in
     * brackets and separated by commas, and a remote item adds its uri. For example, title
     * "Genesis", artist "Reader" and album "Vol 1" give "Genesis (Reader, Vol 1)". An untitled
     * item gives only its uri. The result is always wrapped in the "listening to" string.
     */
    private String describeItem (AudioItem item)
    {
        String title = "";
        if (item != null)
        {
            String albumTitle = "";
            String artistName = "";
            String releaseYear = "";
            title = "";

            title = item.title;

            if (title != null && title.length () > 0)
            {
                artistName = item.artist;
                albumTitle = item.album;
                releaseYear = item.year;

                boolean haveArtist =
                        (artistName != null && artistName.length () > 0);
                boolean haveAlbum =
                        (albumTitle != null && albumTitle.length () > 0);
                boolean haveYear =
                        (releaseYear != null && releaseYear.length () > 0);

                if (haveArtist || haveAlbum || haveYear)
                {
                    title += " (";
                    if (haveArtist)
                    {
                        title += artistName;
                        if (haveAlbum)
                        {
                            title += ", " + albumTitle;
                        }
                        if (haveYear)
                        {
                            title += ", " + releaseYear;
                        }
                    }
                    else if (haveAlbum)
                    {
                        title += albumTitle;
                        if (haveYear)
                        {
                            title += ", " + releaseYear;
                        }
                    }
                    else if (haveYear)
                    {
                        title += releaseYear;
                    }
                    title += ")";
                }

                if (item.isRemote ())
                {
                    if (title.length () > 0)
                    {
                        title += " ";
                    }
                    title += item.uri;
                }
            }
            else // no title
            {
                title = "";
                String uri = item.uri;
                if (uri != null && uri.length () > 0)
                {
                    title += item.uri;
                }
            }
        }

        title = getString (R.string.listening_to, title);

        return title;
    }

    private boolean canWriteSettings ()
    {
        // Before API 23 (M) the write-settings grant does not exist, so it counts as given.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite (this) : true;
    }

    /**
     * Keeps the request while the user decides. OK opens the system write-settings screen for this
     * package with request code 50, whose result returns to onActivityResult. Cancel or dismiss
     * drops the request.
     */
    private void requestWriteSettings (final int i, int index)
    {
        ringtoneType = i;
        pendingItemIndex = index;
        DialogInterface.OnClickListener clickListener =
                new DialogInterface.OnClickListener ()
                {
                    @Override
                    public void onClick (DialogInterface dialogInterface, int which)
                    {
                        switch (which)
                        {
                            case Dialog.BUTTON_POSITIVE:
                            {
                                Intent intent =
                                        new Intent (android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData (Uri.parse ("package:com.belnorex.bible.king.james"));
                                startActivityForResult (intent, 50);
                                break;
                            }

                            case Dialog.BUTTON_NEGATIVE:
                            default:
                            {
                                ringtoneType = -1;
                                pendingItemIndex = -1;
                                break;
                            }
                        }
                    }
                };
        DialogInterface.OnCancelListener cancelListener =
                new DialogInterface.OnCancelListener ()
                {
                    @Override
                    public void onCancel (DialogInterface dialogInterface)
                    {
                        ringtoneType = -1;
                        pendingItemIndex = -1;
                    }
                };
        showConfirmDialog (getString (R.string.write_settings_permission_request), clickListener, cancelListener);
    }

    /**
     * The request code is the ringtone code 1, 2 or 3 that checkRingtonePermission passed in. It
     * is mapped to the matching RingtoneManager type when storage access was granted. The pending
     * request is cleared whatever the outcome.
     */
    @Override
    public void onRequestPermissionsResult (int i,
                                            String[] properties,
                                            int[] granted)
    {
        int type;
        switch (i)
        {
            case 1:
                if (granted.length > 0 &&
                    granted [0] == PackageManager.PERMISSION_GRANTED)
                {
                    type = RingtoneManager.TYPE_RINGTONE;
                    setAsRingtone (pendingItemIndex, type);
                }
                break;

            case 2:
                if (granted.length > 0 &&
                    granted [0] == PackageManager.PERMISSION_GRANTED)
                {
                    type = RingtoneManager.TYPE_NOTIFICATION;
                    setAsRingtone (pendingItemIndex, type);
                }
                break;

            case 3:
                if (granted.length > 0 &&
                    granted [0] == PackageManager.PERMISSION_GRANTED)
                {
                    type = RingtoneManager.TYPE_ALARM;
                    setAsRingtone (pendingItemIndex, type);
                }
                break;

            default:
                super.onRequestPermissionsResult (i, properties, granted);
                break;
        }
        ringtoneType = -1;
        pendingItemIndex = -1;
    }

    /**
     * statusText is updated even when no title view is found, so the later "no track" comparisons
     * see the intended text.
     */
    private void setTrackTitle (String title)
    {
        statusText = title;
        if (trackTitleView == null)
        {
            trackTitleView = (TextView) findViewById (R.id.track_title);
        }
        if (trackTitleView != null)
        {
            trackTitleView.setText (title);
        }
    }

    private void setTotalTime (String totalTime)
    {
        if (totalTimeView == null)
        {
            totalTimeView = (TextView) findViewById (R.id.time_total);
        }
        if (totalTimeView != null)
        {
            totalTimeView.setText (totalTime);
        }
    }

    private void setCurrentTime (String currentTime)
    {
        if (currentTimeView == null)
        {
            currentTimeView = (TextView) findViewById (R.id.time_current);
        }
        if (currentTimeView != null)
        {
            currentTimeView.setText (currentTime);
        }
    }

    /**
     * An input of -1 (0xffffffff) asks for the toolbar theme's text color. When no toolbar theme
     * resolves, the earlier accent color is kept. Any other value becomes the accent directly. The
     * toolbar tint starts as the accent and is replaced by the theme's secondary text color when a
     * toolbar theme exists. The accent then tints the play, pause, previous and next icons, the
     * title and both time labels, while the toolbar tint goes on shuffle and repeat.
     */
    private void applyThemeColors (int textColor)
    {
        if (textColor == 0xffffffff)
        {
            int toolbar_theme_id =
                ThemeUtils.resolveResourceId (this, R.attr.toolbar_theme);
            boolean hasToolbarTheme = (toolbar_theme_id != 0);
            if (hasToolbarTheme)
            {
                textColor = ThemeUtils.getTextColor (ThemeUtils.wrapTheme (this, toolbar_theme_id));
                accentColor = textColor;
            }
        }
        else
        {
            accentColor = textColor;
        }

        toolbarColor = accentColor;

        int toolbar_theme_id =
                ThemeUtils.resolveResourceId (this, R.attr.toolbar_theme);
        boolean hasToolbarTheme = (toolbar_theme_id != 0);
        if (hasToolbarTheme)
        {
            toolbarColor =
                    ThemeUtils.getSecondaryTextColor (ThemeUtils.wrapTheme (this, toolbar_theme_id), accentColor);
        }

        ImageView playButton =
            (ImageView) findViewById (R.id.play);
        if (playButton != null)
        {
            playButton.setColorFilter (accentColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseButton =
            (ImageView) findViewById (R.id.pause);
        if (pauseButton != null)
        {
            pauseButton.setColorFilter (accentColor, PorterDuff.Mode.SRC_IN);
        }
        TextView titleView =
            (TextView) findViewById (R.id.track_title);
        if (titleView != null)
        {
            titleView.setTextColor (accentColor);
        }
        TextView currentTimeView =
            (TextView) findViewById (R.id.time_current);
        if (currentTimeView != null)
        {
            currentTimeView.setTextColor (accentColor);
        }
        ImageView previousButton =
            (ImageView) findViewById (R.id.prev);
        if (previousButton != null)
        {
            previousButton.setColorFilter (accentColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView nextButton =
            (ImageView) findViewById (R.id.next);
        if (nextButton != null)
        {
            nextButton.setColorFilter (accentColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView shuffleButton =
            (ImageView) findViewById (R.id.indicator_shuffle);
        if (shuffleButton != null)
        {
            shuffleButton.setColorFilter (toolbarColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeatButton =
            (ImageView) findViewById (R.id.indicator_repeat);
        if (repeatButton != null)
        {
            repeatButton.setColorFilter (toolbarColor, PorterDuff.Mode.SRC_IN);
        }
        TextView totalTimeView =
            (TextView) findViewById (R.id.time_total);
        if (totalTimeView != null)
        {
            totalTimeView.setTextColor (accentColor);
        }
    }

    /**
     * The adapter is created once and afterwards only given the new playlist. After the saved
     * scroll position is restored, an auto-play or pending track starts only when the service is
     * stopped, or paused on a different playlist, so active listening is not interrupted.
     */
    private void refreshPlaylistView ()
    {
        if (list == null)
        {
            return;
        }

        if (list.getAdapter () == null)
        {
            list.setAdapter (new AudioListAdapter (this,
                    this,
                    this,
                    playlist,
                    R.layout.audio_list_row_audio177948));
        }
        else
        {
            AudioListAdapter adapter =
                    (AudioListAdapter) list.getAdapter ();
            if (adapter != null)
                adapter.setPlaylist (playlist);
        }

        restoreListPosition ();

        if (playlist != null && audioService != null)
        {
            if (autoPlayTrack >= 0)
            {
                boolean sameAs =
                    playlist.isSamePlaylist (audioService.getPlaylist ());
                if (audioService.isStopped () || (audioService.isPaused () && ! sameAs))
                {
                    playTrack (autoPlayTrack);
                }
                // The auto-play index is used up even when playback did not start, so a later
                // refresh does not start it unexpectedly.
                autoPlayTrack = -1;
            }
            else
            {
                if (! pendingPlaylistLoad)
                {
                    return;
                }
                boolean sameAs =
                        playlist.isSamePlaylist (audioService.getPlaylist ());
                if (audioService.isStopped () || (audioService.isPaused () && ! sameAs))
                {
                    playTrack (0);
                }
            }
            pendingPlaylistLoad = false;
        }
    }

    /**
     * The checks run in order: external storage mounted, a playlist, a valid index, not a live
     * stream, and for the ringtone type a telephony device. Each failure shows a toast and stops.
     * The actual work goes to SetRingtoneService with the item, folder and type.
     */
    private void setAsRingtone (int index, int ringtoneType)
    {
        boolean isExternalStorageAvailable =
            isExternalStorageMounted ();
        if (! isExternalStorageAvailable)
        {
            Toast.makeText (this, getString (R.string.unable_to_set_no_external_storage, ringtoneTypeName (ringtoneType)), Toast.LENGTH_LONG).show ();
            return;
        }

        if (playlist != null)
        {
            AudioItem item = null;
            if (playlist.isValidIndex (index))
            {
                item = playlist.getItem (index);
            }

            if (item != null)
            {
                if (item.type.isLiveStream ())
                {
                    Toast.makeText (this, getString (R.string.unable_to_set_live_stream, ringtoneTypeName (ringtoneType)), Toast.LENGTH_LONG).show ();
                    return;
                }
                boolean isTelephonyDevice =
                        isTelephonyDevice ();
                if (! isTelephonyDevice && ringtoneType == RingtoneManager.TYPE_RINGTONE)
                {
                    Toast.makeText (this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show ();
                    return;
                }

                Intent intent =
                        new Intent (this, SetRingtoneService.class);
                intent.putExtra ("com.belnorex.bible.king.james.SetRingtoneService.AUDIO_ITEM", item);
                intent.putExtra ("com.belnorex.bible.king.james.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                intent.putExtra ("com.belnorex.bible.king.james.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                startService (intent);
            }
            else
            {
                Toast.makeText (this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show ();
            }
        }
        else
        {
            Toast.makeText (this, R.string.error_no_playlist, Toast.LENGTH_LONG).show ();
        }
    }

    private static boolean isExternalStorageMounted ()
    {
        return Environment.MEDIA_MOUNTED.equals (Environment.getExternalStorageState ());
    }

    private boolean isTelephonyDevice ()
    {
        // A missing telephony manager counts as a phone, so only a reported PHONE_TYPE_NONE rules
        // the ringtone out.
        TelephonyManager telephony =
                (TelephonyManager) this.getSystemService (Context.TELEPHONY_SERVICE);
        boolean isTelephonyDevice =
                telephony == null || telephony.getPhoneType () != TelephonyManager.PHONE_TYPE_NONE;
        return isTelephonyDevice;
    }

    /**
     * Accepts only the three RingtoneManager types; any other value throws, including the
     * activity's own codes 1 to 3 if passed unmapped.
     */
    private String ringtoneTypeName (int type)
    {
        int nameRes;
        switch (type)
        {
            case RingtoneManager.TYPE_RINGTONE:
                nameRes = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                nameRes = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                nameRes = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException ("Invalid type: ".concat (String.valueOf (type)));
        }
        return getString (nameRes);
    }

    /**
     * Stores the request first, because the permission result arrives later in
     * onRequestPermissionsResult with ringtoneType as its request code. Without the grant, it
     * shows a rationale dialog or asks directly and returns with the request still pending. With
     * the grant, it maps code 1, 2 or 3 to a RingtoneManager type, sets the sound and clears the
     * request.
     */
    private void checkRingtonePermission (int type, int index)
    {
        ringtoneType = type;
        pendingItemIndex = index;
        int permissionState =
            ContextCompat.checkSelfPermission (this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (permissionState != PackageManager.PERMISSION_GRANTED)
        {
            if (ActivityCompat.shouldShowRequestPermissionRationale (Audio177948.this,
                                                                     Manifest.permission.WRITE_EXTERNAL_STORAGE))
            {
                DialogInterface.OnClickListener clickListener =
                    new DialogInterface.OnClickListener ()
                    {
                        @Override
                        public void onClick (DialogInterface dialogInterface, int which)
                        {
                            switch (which)
                            {
                                case Dialog.BUTTON_POSITIVE:
                                {
                                    ActivityCompat.requestPermissions (Audio177948.this,
                                                                       new String [] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
                                                                       ringtoneType);
                                    break;
                                }

                                case Dialog.BUTTON_NEGATIVE:
                                default:
                                {
                                    ringtoneType = -1;
                                    pendingItemIndex = -1;
                                    break;
                                }
                            }
                        }
                    };

                DialogInterface.OnCancelListener cancelListener =
                    new DialogInterface.OnCancelListener ()
                    {
                        @Override
                        public void onCancel (DialogInterface dialogInterface)
                        {
                            ringtoneType = -1;
                            pendingItemIndex = -1;
                        }
                    };
                showConfirmDialog (getString (R.string.file_save_permission_request), clickListener, cancelListener);
            }
            else
            {
                ActivityCompat.requestPermissions (Audio177948.this,
                                                   new String [] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
                                                   ringtoneType);
            }
            return;
        }
        else
        {
            switch (ringtoneType)
            {
                case 1:
                {
                    setAsRingtone (pendingItemIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                }
                case 2:
                {
                    setAsRingtone (pendingItemIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                }
                case 3:
                {
                    setAsRingtone (pendingItemIndex, RingtoneManager.TYPE_ALARM);
                    break;
                }
                default:
                    break;
            }
        }

        ringtoneType = -1;
        pendingItemIndex = -1;
    }

    /**
     * Empty or null messages are ignored. One toast instance is reused, so its text is replaced on
     * each call.
     */
    private void showToast (String message)
    {
        if (message != null && message.length () > 0)
        {
            if (toast == null)
            {
                toast = Toast.makeText (this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null)
            {
                toast.setText (message);
                toast.show ();
            }
        }
    }

    /**
     * True for any non-null value other than lastBadHtml; a null value is never new.
     */
    private boolean isNewBadHtml (String html)
    {
        boolean isNew =
                (html != null)
            && ! html.equals (lastBadHtml);

        return isNew;
    }

}
