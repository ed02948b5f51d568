/*
 * Runs an audio playlist screen: it builds or loads a playlist from resource arrays, shows it in a
 * RecyclerView, and drives a bound AudioService by sending start-service intents for play, pause,
 * stop, next, previous and seek. Playback changes come back as local broadcasts to
 * AudioServiceReceiver, which updates the seek bar, time labels, title and play/pause buttons.
 * PlaylistManagerReceiver takes in playlists that the playlist manager service has loaded or
 * expanded. A second bound service, AudioCacheService, tracks downloaded copies, and CacheSyncTask
 * brings their per-track states in line in the background once that service connects. Bindings and
 * receivers are made in onStart and released in onStop, so any field tied to a service can be null
 * outside that window and is checked before use.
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
 * The activity is the click listener for the control bar, and the adapter's item-click and
 * context-menu listener, so taps on controls and list rows both end up in its own methods.
 */
public class Audio178014 extends AndromoActivity
    implements View.OnClickListener, AudioListAdapter.ContextMenuListener, AudioListAdapter.ItemClickListener
{
    /**
     * Dialog ids passed to showDialog and removeDialog. onCreateDialog builds a dialog for each id
     * and onPrepareDialog fills it in, so these values must stay distinct.
     */
    private static final int SHOW_TRACK_INFO = 2;
    private static final int GETTING_TRACK_INFO = 3;
    private static final String TAG = "Audio";
    /**
     * Bundle keys written in onSaveInstanceState and read in onCreate, so that the track-info
     * dialog, status text and refresh state survive a configuration change.
     */
    private static final String IS_SHOWING_TRACK_INFO = "ShowingTrackInfo";
    private static final String TRACK_INFO_TITLE = "TrackInfoTitle";
    private static final String TRACK_INFO_ALBUM = "TrackInfoAlbum";
    private static final String TRACK_INFO_ARTIST = "TrackInfoArtist";
    private static final String TRACK_INFO_YEAR = "TrackInfoYear";
    private static final String TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
    private static final String TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
    private static final String TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";
    private static final String LAST_BAD_7_HTML = "LastBad7Html";
    private static final String GETTING_TRACK_INFO_AUDIO_ITEM = "GettingTrackInfo";
    private static final String START_PROGRESS_WHEN_ACTION_READY = "StartProgressWhenActionReady";
    private static final String NEED_REFRESH_ACTION = "NeedRefreshAction";
    private static final String STATUS_TEXT = "StatusText";
    private static final String PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";
    /**
     * Keys in the activity's own getPreferences file, written by savePlaybackState.
     * restoreListPosition reads the list index back from it.
     */
    private static final String KEY_LIST_INDEX = "listIndex";
    private static final String KEY_SAVED_STATE = "playerState";
    private static final String KEY_SAVED_TRACK = "currentTrack";
    /**
     * Keys in the shared file from getPrefs. They hold the enum names of the shuffle and repeat
     * modes, which are parsed back with valueOf.
     */
    private static final String KEY_SHUFFLE_MODE = "PLAYLIST_MODE";
    private static final String KEY_REPEAT_MODE = "REPEAT_MODE";
    /**
     * Intent extras sent to AudioService. They name the player type, the track to play and an
     * optional title.
     */
    private static final String EXTRA_PLAYER_TYPE = "com.belnorex.bible.king.james.extra.PLAYER_TYPE";
    private static final String EXTRA_TRACK_INDEX = "com.belnorex.bible.king.james.extra.TRACK_INDEX";
    private static final String EXTRA_TITLE = "com.belnorex.bible.king.james.extra.TITLE";

    private static boolean firstLaunch = true;
    /**
     * Static, so every instance of this activity shares one helper. checkAccess asks it whether
     * the screen is enabled.
     */
    private static ActivityHelper activityHelper = new ActivityHelper();

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Set from the ServiceBinder in playlistConnection and cleared in onDestroy. Until binding
     * completes it is null, which is why nearly every caller tests it first.
     */
    private AudioService audioService;
    private AudioServiceReceiver serviceReceiver;
    /**
     * The cache service and its bound flag are set together on connection. onStop unbinds only
     * when cacheBound is true.
     */
    private AudioCacheService cacheService;
    private boolean cacheBound;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * Created and started when the cache service connects, and cancelled in onStop so that it does
     * not outlive the binding.
     */
    private CacheSyncTask cacheTask;
    private int accentBackground;
    private TextView trackTitleView;
    private LocalBroadcastManager broadcastManager;
    /**
     * The list's data. When it matches the service's playlist, it may be replaced by the service's
     * own instance, so that index and order changes made by either side are seen by both.
     */
    private Playlist playlist;
    private TrackInfoLoader pendingCache;
    private View trackInfoView;
    private TextView timeCurrentView;
    private TextView timeTotalView;
    private SeekBar seekBar;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private String statusText;
    /**
     * Contents of the track-info dialog. They are held in fields so that onPrepareDialog can fill
     * the view, and so that onSaveInstanceState can carry them across rotation.
     */
    boolean showingTrackInfo;
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * The item whose info lookup is pending or running. It is saved in the Bundle, so an
     * interrupted lookup restarts after recreation.
     */
    AudioItem pendingItem;
    /**
     * Compared with an item's uri by isNewHtml. When a live stream's uri equals it, the metadata
     * fetch is skipped and empty metadata is shown instead.
     */
    volatile String lastBadHtml;
    /**
     * The running info lookup. The progress dialog's cancel listener and onDestroy cancel it, and
     * showTrackInfo and resetTrackInfo clear it.
     */
    TrackInfoTask infoTask;
    /**
     * refreshNeeded decides whether the refresh action stays in the menu. refreshItem is that
     * action once the menu exists. progressWhenReady remembers a spin request that came in before
     * the menu was built.
     */
    private boolean refreshNeeded;
    private MenuItem refreshItem;
    private boolean progressWhenReady;
    /**
     * True when the track list can be expanded by the playlist manager rather than built directly.
     * It decides whether onStop saves the playlist and whether onRestart reloads it.
     */
    private boolean playlistExpandable;
    private boolean pendingAutoPlay;
    private boolean retaining;
    int trackIndex = -1;
    /**
     * These carry a ringtone, notification or alarm request across the asynchronous permission
     * dialogs. A value of -1 in either one means no request is pending.
     */
    private int pendingRequestCode = -1;
    private int pendingTrackIndex = -1;
    private PlayerType playerType = PlayerType.STREAM;
    private Toast toast = null;
    /**
     * shuffleColor tints the controls and any active mode indicator. repeatColor is the tint for
     * an inactive indicator. applyThemeColors replaces both defaults.
     */
    private int shuffleColor = 0xDFFFFFFF;
    private int repeatColor = 0xDFFFFFFF;
    /**
     * bindRequested stops onStart from binding a second time while the first bind is still
     * pending. onStop unbinds when either flag is set, then clears both.
     */
    private boolean serviceBound = false;
    private boolean bindRequested = false;
    /**
     * These flags decide which context-menu entries onCreateItemContextMenu adds, and
     * onContextItemSelected checks them again before acting.
     */
    private boolean ringtoneAllowed = false;
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;
    private boolean shareAllowed = true;
    private boolean shareInMenu = true;
    private boolean titleBlinkOn = false;
    /**
     * Created with the activity on the main thread, so posting to it moves dialog work onto the UI
     * thread.
     */
    private final Handler handler = new Handler();
    private int rotation = -1;
    /**
     * Track index taken from the launch intent's "AutoPlayTrack" extra. It is played once the
     * service and playlist are both ready, then reset to -1.
     */
    private int autoPlayIndex = -1;

    /**
     * The order of steps matters. Controls are refreshed first, then the service and activity
     * playlists are reconciled, then any pending auto-play runs, and last the mode indicators are
     * redrawn from the settled playlist.
     */
    private ServiceConnection playlistConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder)
        {
            // The binder must be a ServiceBinder. Because the reference's get result can be null,
            // the later steps test audioService again.
            audioService = (AudioService)((ServiceBinder)binder).serviceRef.get();
            serviceBound = true;
            updateControls();
            // When the activity reattaches to a paused playback of its own playlist, the
            // elapsed-time label starts blinking at once.
            if (audioService != null && isPlayingThisPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
                startTitleBlink();
            }

            if (playlist != null && audioService != null) {

                Playlist servicePlaylist = audioService.getPlaylist();
                // An empty or missing service playlist takes the activity's playlist, restarting
                // from index 0 with auto-resume off.
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoResume(false);
                } else {
                    // When the service already holds the same playlist, the activity adopts the
                    // service's instance and points the adapter at it. A service playlist that
                    // differs is left alone.
                    if (playlist.isSamePlaylist(servicePlaylist)) {
                        playlist = servicePlaylist;
                        audioService.startIndex = 0;
                        audioService.setAutoResume(false);
                        AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                }

                // An explicit launch index takes precedence over pendingAutoPlay. Both are cleared
                // once used, so a later reconnection does not start playback again.
                if (autoPlayIndex >= 0) {
                    playTrack(autoPlayIndex);
                    autoPlayIndex = -1;
                    pendingAutoPlay = false;
                } else if (pendingAutoPlay) {
                    playTrack(0);
                    pendingAutoPlay = false;
                }
            }

            updateModeIndicators();
        }

        @Override
        public void onServiceDisconnected(ComponentName name)
        {
            serviceBound = false;
        }
    };

    /**
     * On connection this sets the active cache file, merges in the older per-activity cache file,
     * and then starts CacheSyncTask. The merge comes before the sync so that the sync sees the
     * merged entries.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service)
        {
            ServiceBinder binder = (ServiceBinder)service;
            cacheService = (AudioCacheService)binder.serviceRef.get();
            cacheBound = true;
            cacheService.setCurrentFile("audio_cache.dat");
            cacheService.mergeAndDelete("Audio178014_cache.dat");
            // owner is assigned before execute, because doInBackground and onPostExecute read
            // everything through it.
            cacheTask = new CacheSyncTask();
            cacheTask.owner = Audio178014.this;
            cacheTask.execute();
        }

        @Override
        public void onServiceDisconnected(ComponentName name)
        {
            // Losing the cache service clears the bound flag, so onStop will not try to unbind a
            // connection that is already gone.
            cacheBound = false;
            pendingCache = null;
        }
    };

    // toggles the elapsed time view on and off while playback is paused
    private BlinkTimer titleBlinkTask = new BlinkTimer(new Runnable() {
        @Override
        public void run()
        {
            // The view is found lazily by setCurrentTime, so nothing blinks until it exists. Each
            // tick applies the current flag and then flips it, which alternates visible and
            // invisible.
            if (timeCurrentView != null) {
                timeCurrentView.setVisibility(titleBlinkOn ? View.VISIBLE : View.INVISIBLE);
                titleBlinkOn = !titleBlinkOn;
            }
        }
    });

    /**
     * Polls the service position once a second. The task reposts itself only while the service
     * reports playing, so a pause or stop ends the loop without any explicit cancel.
     */
    private Runnable progressTask = new Runnable() {
        @Override
        public void run()
        {
            if (audioService == null) {
                return;
            }

            if (seekBar == null) {
                return;
            }

            // A position of -1 means the service has none. The label then shows "0:00", while the
            // bar receives -1, which ProgressBar clamps to 0.
            final int currentTime = audioService.getPosition();
            if (currentTime != -1) {
                seekBar.setProgress(currentTime);
                setCurrentTime(TimeFormatter.format(currentTime));
            } else {
                seekBar.setProgress(currentTime);
                setCurrentTime("0:00");
            }

            if (audioService.isPlaying()) {
                seekBar.postDelayed(progressTask, 1000);
            }
        }
    };

    /**
     * If the menu is not built yet, the request is stored in progressWhenReady, and
     * onCreateOptionsMenu starts the spin once the refresh item exists.
     */
    private void startRefreshSpin()
    {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
            progressWhenReady = false;
        } else {
            progressWhenReady = true;
        }
    }

    /**
     * Collapses the action view if there is one, and always drops any deferred request, so a
     * spinner asked for before the menu existed will not start later.
     */
    private void stopRefreshSpin()
    {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
        }
        progressWhenReady = false;
    }

    /**
     * Asks the playlist manager service to rebuild the playlist from the resource arrays. The
     * result comes back as a PLAYLIST_EXPANDED or ERROR broadcast to PlaylistManagerReceiver, and
     * both stop the spinner started here.
     */
    private void expandPlaylist()
    {
        Intent intent = new Intent("com.belnorex.bible.king.james.Audio178014.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio178014_PlaylistManager.class);

        // The expander carries the fixed playlist id, the currently chosen modes and this class
        // name, so the expanded playlist keeps the user's shuffle and repeat settings.
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.id = "Audio178014/playlist_135";
        expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.ownerClass = getClass().getName();

        // The playlist is handed over through a static setter before startService, so the service
        // finds it waiting when it handles the intent.
        Audio178014_PlaylistManager.setCurrentPlaylist(expander.build());

        intent.putExtra("com.belnorex.bible.king.james.PlaylistManager.extra.FILES_RES_ID", com.belnorex.bible.king.james.R.array.Audio178014_track_files);
        intent.putExtra("com.belnorex.bible.king.james.PlaylistManager.extra.TITLES_RES_ID", com.belnorex.bible.king.james.R.array.Audio178014_track_titles);
        intent.putExtra("com.belnorex.bible.king.james.PlaylistManager.extra.DESCRIPTIONS_RES_ID", com.belnorex.bible.king.james.R.array.Audio178014_track_descriptions);
        intent.putExtra("com.belnorex.bible.king.james.PlaylistManager.extra.TRACK_TYPES_RES_ID", com.belnorex.bible.king.james.R.array.Audio178014_track_types);
        intent.putExtra("com.belnorex.bible.king.james.PlaylistManager.extra.FILENAME", "Audio178014_playlist.json");
        // Asks the manager to write the expanded result to the JSON file, which later loadPlaylist
        // calls read back.
        intent.putExtra("com.belnorex.bible.king.james.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);

        startRefreshSpin();
    }

    /**
     * Asks the playlist manager to read the saved JSON playlist, passing on the caller's age
     * limit. The answer arrives as PLAYLIST_LOADED, or as PLAYLIST_NOT_LOADED, which leads to
     * expandPlaylist.
     */
    private void loadPlaylist(long maxAgeMillis)
    {
        Intent intent = new Intent("com.belnorex.bible.king.james.Audio178014.PlaylistManager.action.LOAD", null, this, Audio178014_PlaylistManager.class);
        intent.putExtra("com.belnorex.bible.king.james.PlaylistManager.extra.FILENAME", "Audio178014_playlist.json");
        intent.putExtra("com.belnorex.bible.king.james.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    /**
     * Hands the current playlist over through the static setter first, then starts the SAVE
     * action, the same handoff order that expandPlaylist uses.
     */
    private void savePlaylist()
    {
        Intent intent = new Intent("com.belnorex.bible.king.james.Audio178014.PlaylistManager.action.SAVE", null, this, Audio178014_PlaylistManager.class);
        intent.putExtra("com.belnorex.bible.king.james.PlaylistManager.extra.FILENAME", "Audio178014_playlist.json");
        Audio178014_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Both getShuffleMode and getRepeatMode read this file first, so a stored choice always takes
     * precedence over the mode held by a playlist or the service.
     */
    private SharedPreferences getPrefs()
    {
        // Resolves to "com.belnorex.bible.king.james.AudioActivity". It holds the shuffle and repeat
        // modes. The list position and playback state go to getPreferences, a different file.
        return getSharedPreferences("com.belnorex.bible.king.james." + TAG + "Activity", MODE_PRIVATE);
    }

    /**
     * Lowercases the type name and appends a suffix, which gives "audio_event".
     */
    private static String getEventName()
    {
        return "Audio".toLowerCase() + "_event";
    }

    @Override
    protected final String getActivityType()
    {
        return TAG;
    }

    @Override
    protected final String getActivityTitle()
    {
        return getString(com.belnorex.bible.king.james.R.string.Audio178014_activity_title);
    }

    /**
     * Access is decided by the shared static helper, with the constant argument "none".
     */
    @Override
    protected final boolean checkAccess()
    {
        return activityHelper.isEnabled(this, "none");
    }

    @Override
    protected final void setContentLayout()
    {
        setContentView(com.belnorex.bible.king.james.R.layout.audio_main);
    }

    /**
     * Opaque white acts as "no primary accent given": the control bar keeps its background. The
     * tint colors are always recomputed from the accent.
     */
    @Override
    protected final void applyColors(int accentPrimary, int accent)
    {
        if (accentPrimary != 0xFFFFFFFF) {
            accentBackground = accentPrimary;
            LinearLayout controlLayout = (LinearLayout)findViewById(com.belnorex.bible.king.james.R.id.music_controls);
            if (controlLayout != null) {
                controlLayout.setBackgroundColor(accentBackground);
            }
        }

        applyThemeColors(accent);
    }

    /**
     * The pure white sentinel means "use the toolbar theme". shuffleColor then becomes the theme's
     * text color, and repeatColor becomes the theme's secondary text color, with shuffleColor as
     * the fallback. Each control that exists gets one of the two tints.
     */
    private void applyThemeColors(int accent)
    {
        // choose the correct color for shuffle button
        if (accent == 0xFFFFFFFF) {
            int baseStyle = ThemeUtils.resolveResourceId(this, com.belnorex.bible.king.james.R.attr.toolbar_theme);
            if (baseStyle != 0) {
                shuffleColor = ThemeUtils.getTextColor(ThemeUtils.wrapTheme(this, baseStyle));
            }
        } else {
            shuffleColor = accent;
        }

        // choose the correct color for repeat button
        repeatColor = shuffleColor;
        // The theme is resolved again here, because the first lookup only happens in the
        // white-accent branch. A result of 0 means no toolbar theme, and repeatColor then stays
        // equal to shuffleColor.
        int baseStyle = ThemeUtils.resolveResourceId(this, com.belnorex.bible.king.james.R.attr.toolbar_theme);
        if (baseStyle != 0) {
            repeatColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.wrapTheme(this, baseStyle), shuffleColor);
        }

        // Play, pause, prev, next, the title and both time labels use the main tint. Only the two
        // mode indicators use the dimmer one.
        ImageView imageView = (ImageView)findViewById(com.belnorex.bible.king.james.R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(shuffleColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView)findViewById(com.belnorex.bible.king.james.R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(shuffleColor, PorterDuff.Mode.SRC_IN);
        }

        TextView trackTitle = (TextView)findViewById(com.belnorex.bible.king.james.R.id.track_title);
        if (trackTitle != null) {
            trackTitle.setTextColor(shuffleColor);
        }

        TextView timeView = (TextView)findViewById(com.belnorex.bible.king.james.R.id.time_current);
        if (timeView != null) {
            timeView.setTextColor(shuffleColor);
        }

        imageView = (ImageView)findViewById(com.belnorex.bible.king.james.R.id.prev);
        if (imageView != null) {
            imageView.setColorFilter(shuffleColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView)findViewById(com.belnorex.bible.king.james.R.id.next);
        if (imageView != null) {
            imageView.setColorFilter(shuffleColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView)findViewById(com.belnorex.bible.king.james.R.id.indicator_shuffle);
        if (imageView != null) {
            imageView.setColorFilter(repeatColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView)findViewById(com.belnorex.bible.king.james.R.id.indicator_repeat);
        if (imageView != null) {
            imageView.setColorFilter(repeatColor, PorterDuff.Mode.SRC_IN);
        }

        timeView = (TextView)findViewById(com.belnorex.bible.king.james.R.id.time_total);
        if (timeView != null) {
            timeView.setTextColor(shuffleColor);
        }
    }

    /**
     * statusText is recorded even when the view is missing. It is what gets saved in the Bundle
     * and compared with the "no track" string elsewhere.
     */
    private void setTrackTitle(String text)
    {
        statusText = text;

        if (trackTitleView == null) {
            trackTitleView = (TextView)findViewById(com.belnorex.bible.king.james.R.id.track_title);
        }

        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }

    /**
     * The label is looked up the first time it is needed and kept afterwards. It stays null until
     * the controls layout has been inflated.
     */
    private void setCurrentTime(String text)
    {
        if (timeCurrentView == null) {
            timeCurrentView = (TextView)findViewById(com.belnorex.bible.king.james.R.id.time_current);
        }

        if (timeCurrentView != null) {
            timeCurrentView.setText(text);
        }
    }

    private void setTotalTime(String text)
    {
        if (timeTotalView == null) {
            timeTotalView = (TextView)findViewById(com.belnorex.bible.king.james.R.id.time_total);
        }

        if (timeTotalView != null) {
            timeTotalView.setText(text);
        }
    }

    /**
     * Returns null only when there is no preferences object. A stored name that is not an enum
     * constant makes valueOf throw IllegalArgumentException, and nothing here catches it.
     */
    private Playlist.ShuffleMode loadShuffleMode()
    {
        Playlist.ShuffleMode mode = null;

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            mode = Playlist.ShuffleMode.valueOf(prefs.getString(KEY_SHUFFLE_MODE, Playlist.ShuffleMode.SEQUENTIAL.name()));
        }

        return mode;
    }

    private Playlist.RepeatMode loadRepeatMode()
    {
        Playlist.RepeatMode mode = null;

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            mode = Playlist.RepeatMode.valueOf(prefs.getString(KEY_REPEAT_MODE, Playlist.RepeatMode.OFF.name()));
        }

        return mode;
    }

    /**
     * The fallbacks to the playlist, then the service, then SEQUENTIAL are reached only when
     * loadShuffleMode returns null.
     */
    private Playlist.ShuffleMode getShuffleMode()
    {
        Playlist.ShuffleMode mode = loadShuffleMode();
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.shuffleMode;
            } else {
                if (audioService != null) {
                    mode = audioService.getShuffleMode();
                } else {
                    mode = Playlist.ShuffleMode.SEQUENTIAL;
                }
            }
        }
        return mode;
    }

    private Playlist.RepeatMode getRepeatMode()
    {
        Playlist.RepeatMode mode = loadRepeatMode();
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.repeatMode;
            } else {
                if (audioService != null) {
                    mode = audioService.getRepeatMode();
                } else {
                    mode = Playlist.RepeatMode.OFF;
                }
            }
        }
        return mode;
    }

    /**
     * Applies the mode to the activity's playlist and to the service's playlist, then updates the
     * indicator, persists the mode and shows an optional toast. A null or empty message means no
     * toast.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String toastMsg)
    {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        Playlist servicePlaylist = null;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        }

        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                // The service copy is shuffled only when there is no activity playlist, or when
                // hasSameOrder says the two orders differ, so an already matching copy is not
                // shuffled a second time.
                if (playlist == null || servicePlaylist.hasSameOrder(playlist) == false) {
                    servicePlaylist.shuffle();
                }
            }
        }

        updateShuffleIndicator(shuffleMode);

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(KEY_SHUFFLE_MODE, shuffleMode.name());
                // commit writes synchronously, so a following getShuffleMode call reads the new
                // value.
                editor.commit();
            }
        }

        if (toastMsg != null && toastMsg.length() > 0) {
            showToast(toastMsg);
        }
    }

    /**
     * Unlike shuffle, repeat goes through the service's setter rather than the service playlist's
     * field. The order of steps is otherwise the same as in setShuffleMode.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastMsg)
    {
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
                editor.putString(KEY_REPEAT_MODE, repeatMode.name());
                editor.commit();
            }
        }

        if (toastMsg != null && toastMsg.length() > 0) {
            showToast(toastMsg);
        }
    }

    /**
     * In SHUFFLE mode only the tint changes, to the active color. Any other mode resets the icon
     * and applies the inactive tint.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode)
    {
        ImageButton button = (ImageButton)findViewById(com.belnorex.bible.king.james.R.id.indicator_shuffle);
        if (button == null) {
            return;
        }

        switch (shuffleMode) {
            case SHUFFLE:
            {
                button.setColorFilter(shuffleColor, PorterDuff.Mode.SRC_IN);
            }
            break;
            case SEQUENTIAL:
            default:
            {
                button.setImageDrawable(getResources().getDrawable(com.belnorex.bible.king.james.R.drawable.ic_shuffle_black_24dp));
                button.setColorFilter(repeatColor, PorterDuff.Mode.SRC_IN);
            }
            break;
        }
    }

    /**
     * ALL_TRACKS and OFF share the repeat icon and differ only in tint, active versus inactive.
     * ONE_TRACK swaps in the repeat-one icon with the active tint.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode)
    {
        ImageView imageView = (ImageView)findViewById(com.belnorex.bible.king.james.R.id.indicator_repeat);
        if (imageView == null) {
            return;
        }

        switch (repeatMode) {
            case ALL_TRACKS:
            {
                imageView.setImageDrawable(getResources().getDrawable(com.belnorex.bible.king.james.R.drawable.ic_repeat_black_24dp));
                imageView.setColorFilter(ThemeUtils.resolveColor(this, com.belnorex.bible.king.james.R.attr.colorPrimary));
                imageView.setColorFilter(shuffleColor, PorterDuff.Mode.SRC_IN);
            }
            break;
            case ONE_TRACK:
            {
                imageView.setImageDrawable(getResources().getDrawable(com.belnorex.bible.king.james.R.drawable.ic_repeat_one_black_24dp));
                imageView.setColorFilter(shuffleColor, PorterDuff.Mode.SRC_IN);
            }
            break;
            case OFF:
            default:
            {
                imageView.setImageDrawable(getResources().getDrawable(com.belnorex.bible.king.james.R.drawable.ic_repeat_black_24dp));
                imageView.setColorFilter(repeatColor, PorterDuff.Mode.SRC_IN);
            }
            break;
        }
    }

    /**
     * Both modes come through the preference-first getters, so the indicators show the stored
     * choice even before a playlist exists.
     */
    private void updateModeIndicators()
    {
        updateShuffleIndicator(getShuffleMode());
        updateRepeatIndicator(getRepeatMode());
    }

    /**
     * Clears the task and the pending item at once, then posts all dialog work to the main-thread
     * handler, so a caller on any thread can report the result.
     */
    void showTrackInfo(final AudioItem item, final TrackMetadata2 m)
    {
        infoTask = null;
        pendingItem = null;

        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run()
                {
                    removeDialog(GETTING_TRACK_INFO);

                    String shoutcast = "";
                    String lineSeparator = System.getProperty("line.separator");

                    // Shoutcast details are built only for real metadata, and the shared empty()
                    // instance is excluded by identity. For example, item title "Station" with
                    // song title "Song" gives "Station", a blank line, then "Song".
                    if (m != null && m != TrackMetadata2.empty()) {
                        trackInfoTitle = m.getSongTitle().length() > 0 ? (item.title + lineSeparator + lineSeparator + m.getSongTitle()) : item.title;
                        // The status line reads online when status is nonzero. It is followed by
                        // the current and unique listeners, the peak, the maximum and the bitrate,
                        // each on its own line except the last.
                        shoutcast = getString((m.status != 0 ? com.belnorex.bible.king.james.R.string.metadata_status_online : com.belnorex.bible.king.james.R.string.metadata_status_offline)) + lineSeparator;
                        shoutcast += getString(com.belnorex.bible.king.james.R.string.metadata_current_listeners, m.currentListeners, m.uniqueListeners) + lineSeparator;
                        shoutcast += getString(com.belnorex.bible.king.james.R.string.metadata_peak_listeners, m.peakListeners) + lineSeparator;
                        shoutcast += getString(com.belnorex.bible.king.james.R.string.metadata_max_listeners, m.maxListeners) + lineSeparator;
                        shoutcast += getString(com.belnorex.bible.king.james.R.string.metadata_bitrate, m.bitrate);
                    } else {
                        trackInfoTitle = item.title;
                    }

                    // Artist, album and year are set to empty strings, so onPrepareDialog hides
                    // those three sections in this dialog.
                    trackInfoShoutcast = shoutcast;
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    // The flag must be set before showDialog, because onPrepareDialog fills the
                    // view only while showingTrackInfo is true.
                    showingTrackInfo = true;
                    showDialog(SHOW_TRACK_INFO);
                    // Logs which path applied: "Valid" when the item's uri is not the remembered
                    // lastBadHtml.
                    Analytics.logEvent(TAG, "Show Track Info", isNewHtml(item.uri) ? "Valid 7.html" : "Invalid 7.html");
                }
            });
        }
    }

    /**
     * Ends the lookup: nothing runs or is pending any more.
     */
    void resetTrackInfo()
    {
        infoTask = null;
        pendingItem = null;
    }

    /**
     * The info dialog is built afresh for the new info.
     */
    void prepareTrackInfoView()
    {
        removeDialog(SHOW_TRACK_INFO);
    }

    /**
     * Resets the saved scroll offset, so the next prepared dialog opens at the top.
     */
    void refreshTrackInfo()
    {
        trackInfoScrollY = 0;
    }

    /**
     * A null uri always counts as not new. While lastBadHtml is null, any non-null uri counts as
     * new.
     */
    private boolean isNewHtml(String url)
    {
        return url != null && url.equals(lastBadHtml) == false;
    }

    /**
     * The same listener serves both buttons and tells them apart by the which argument. The cancel
     * listener covers back presses and taps outside the dialog.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener confirmListener, DialogInterface.OnCancelListener cancelListener)
    {
        android.support.v7.app.AlertDialog.Builder dialogBuilder = new android.support.v7.app.AlertDialog.Builder(this);
        dialogBuilder.setMessage(message).setPositiveButton(android.R.string.ok, confirmListener).setNegativeButton(android.R.string.cancel, confirmListener).setOnCancelListener(cancelListener).create().show();
    }

    /**
     * The pause button shows only when the service is playing this activity's playlist. Playback
     * of any other playlist leaves the play button showing.
     */
    private void updatePlayPauseButtons(boolean playing)
    {
        final boolean isPlayingThisPlaylist = (playing && isPlayingThisPlaylist());

        if (playButton == null) {
            playButton = (ImageButton)findViewById(com.belnorex.bible.king.james.R.id.play);
        }

        if (playButton != null) {
            playButton.setVisibility(isPlayingThisPlaylist ? View.GONE : View.VISIBLE);
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(com.belnorex.bible.king.james.R.id.pause);
        }

        if (pauseButton != null) {
            pauseButton.setVisibility(isPlayingThisPlaylist ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * The label is forced visible after stopping, so it is never left hidden halfway through a
     * blink. Nothing happens until the label has been found.
     */
    private void stopTitleBlink()
    {
        if (titleBlinkTask != null && timeCurrentView != null) {
            titleBlinkTask.stop();
            timeCurrentView.setVisibility(View.VISIBLE);
        }
    }

    private void startTitleBlink()
    {
        if (titleBlinkTask != null) {
            titleBlinkTask.start();
        }
    }

    /**
     * Finds the seek bar lazily, like the labels, and zeros both the bar and the elapsed-time
     * text.
     */
    private void resetSeekBar()
    {
        if (seekBar == null) {
            seekBar = (SeekBar)findViewById(com.belnorex.bible.king.james.R.id.seekbar);
        }

        if (seekBar != null) {
            seekBar.setProgress(0);
        }

        setCurrentTime("0:00");
    }

    private static boolean isExternalStorageMounted()
    {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Before API 23 the write-settings permission is granted at install, so the method returns
     * true. From API 23 the user must allow it in system settings.
     */
    private boolean canWriteSettings()
    {
        boolean canWriteSettings = true;

        if (Build.VERSION.SDK_INT >= 23) {
            canWriteSettings = Settings.System.canWrite(this);
        }

        return canWriteSettings;
    }

    /**
     * Request codes 1, 2 and 3 stand for ringtone, notification and alarm, matching
     * onRequestPermissionsResult. The pending fields are recorded first, because both dialog paths
     * finish asynchronously.
     */
    private void ensureStoragePermission(int requestCode, int trackIndex)
    {
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;

        int permission = android.support.v4.content.ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Without the storage permission there are two paths. When Android says a rationale should
        // be shown, a confirm dialog comes first. Otherwise the system request is made directly.
        if (permission != PackageManager.PERMISSION_GRANTED) {

            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(
                    getString(com.belnorex.bible.king.james.R.string.file_save_permission_request),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            switch (which) {
                                case DialogInterface.BUTTON_POSITIVE:
                                    // This uses the stored pendingRequestCode, because the dialog
                                    // callback runs after this method has returned.
                                    ActivityCompat.requestPermissions(Audio178014.this, new String[]{ Manifest.permission.WRITE_EXTERNAL_STORAGE },
                                                                      pendingRequestCode);
                                    break;

                                default:
                                    pendingRequestCode = -1;
                                    pendingTrackIndex = -1;
                                    break;
                            }
                        }
                    },
                    new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            pendingRequestCode = -1;
                            pendingTrackIndex = -1;
                        }
                    }
                );
            } else {
                ActivityCompat.requestPermissions(this, new String[]{ Manifest.permission.WRITE_EXTERNAL_STORAGE }, requestCode);
            }
        } else {
            // With the permission already granted, the sound is set at once and the pending state
            // is cleared. An unknown code does nothing.
            switch (requestCode) {
                case 1:
                    setAsSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;

                case 2:
                    setAsSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;

                case 3:
                    setAsSound(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;

                default:
                    break;
            }

            pendingRequestCode = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Explains the need and, on OK, opens the system write-settings screen with request code 50.
     * onActivityResult then goes on to the storage step with the stored code and index.
     */
    private void requestSettingsPermission(int requestCode, int trackIndex)
    {
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;

        String message = getString(com.belnorex.bible.king.james.R.string.write_settings_permission_request);
        showConfirmDialog(
            message,
            new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    switch (which) {
                        case DialogInterface.BUTTON_POSITIVE:
                            // The package URI makes the settings screen open directly on this
                            // app's entry.
                            Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                            intent.setData(Uri.parse("package:com.belnorex.bible.king.james"));
                            startActivityForResult(intent, 50);
                            return;

                        default:
                            pendingRequestCode = -1;
                            pendingTrackIndex = -1;
                            return;
                    }
                }
            },
            new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    pendingRequestCode = -1;
                    pendingTrackIndex = -1;
                }
            }
        );
    }

    /**
     * A missing TelephonyManager counts as having phone service. Only PHONE_TYPE_NONE returns
     * false.
     */
    private boolean hasPhoneService()
    {
        TelephonyManager telephonyManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Only the three RingtoneManager types are accepted, and any other value throws
     * IllegalArgumentException. setAsSound passes only those three.
     */
    private String soundTypeName(int ringtoneType)
    {
        switch (ringtoneType) {
            case RingtoneManager.TYPE_ALARM:
                return getString(com.belnorex.bible.king.james.R.string.alarm_sound);

            case RingtoneManager.TYPE_NOTIFICATION:
                return getString(com.belnorex.bible.king.james.R.string.notification_sound);

            case RingtoneManager.TYPE_RINGTONE:
                return getString(com.belnorex.bible.king.james.R.string.ringtone);

            default:
                throw new IllegalArgumentException("Invalid type: " + String.valueOf(ringtoneType));
        }
    }

    /**
     * Checks are made in order: external storage, playlist, valid index, not a live stream, and
     * phone service for ringtones. Each failure shows a toast and stops. Success hands the item,
     * the folder and the type to SetRingtoneService.
     */
    private void setAsSound(int trackIndex, int ringtoneType)
    {
        if (isExternalStorageMounted() == false) {
            Toast.makeText(this, getString(com.belnorex.bible.king.james.R.string.unable_to_set_no_external_storage, soundTypeName(ringtoneType)), Toast.LENGTH_LONG)
                .show();
            return;
        }

        if (playlist != null) {
            AudioItem item = null;

            if (playlist.isValidIndex(trackIndex)) {
                item = playlist.getItem(trackIndex);
            }

            if (item != null) {
                if (item.type.isLiveStream()) {
                    Toast.makeText(this, getString(com.belnorex.bible.king.james.R.string.unable_to_set_live_stream, soundTypeName(ringtoneType)), Toast.LENGTH_LONG)
                        .show();
                    return;
                }

                if (hasPhoneService() == false && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                    Toast.makeText(this, com.belnorex.bible.king.james.R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    return;
                }

                Intent intent = new Intent(this, SetRingtoneService.class);
                intent.putExtra("com.belnorex.bible.king.james.SetRingtoneService.AUDIO_ITEM", item);
                intent.putExtra("com.belnorex.bible.king.james.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                intent.putExtra("com.belnorex.bible.king.james.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                startService(intent);
            } else {
                Toast.makeText(this, com.belnorex.bible.king.james.R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, com.belnorex.bible.king.james.R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * One Toast is reused, so quick repeated taps replace the text rather than queue several
     * toasts.
     */
    private void showToast(String message)
    {
        if (message == null || message.length() == 0) {
            return;
        }

        if (toast == null) {
            toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
        }

        if (toast != null) {
            toast.setText(message);
            toast.show();
        }
    }

    /**
     * True only when both exist and isSamePlaylist matches them. Most UI updates and broadcast
     * handling depend on this check.
     */
    private boolean isPlayingThisPlaylist()
    {
        return (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()));
    }

    /**
     * Resolves the cache entry's file name to a path through the cache service and tests that the
     * file exists. Without the service, or with a null or empty name, it is false.
     */
    private boolean isCachedFileAvailable(String path)
    {
        return cacheService != null && path != null && path.length() > 0 && new File(cacheService.getFilePath(path)).exists();
    }

    // makes the service use the newly loaded playlist while keeping the track that is currently selected
    private void syncServicePlaylist(Playlist newPlaylist)
    {
        if (audioService == null || newPlaylist == null) {
            return;
        }

        // When the service has no playlist, the new one is installed directly without copying any
        // index or state.
        Playlist servicePlaylist = audioService.getPlaylist();
        if (servicePlaylist != null) {
            Playlist.prepare();
            // When the service's playlist matches the current one, the index is left as it is.
            // When it holds a different playlist altogether, the method returns and leaves the
            // service untouched.
            if (servicePlaylist.matches(playlist) == false) {
                if (servicePlaylist.isSamePlaylist(newPlaylist) == false) {
                    return;
                }

                // The service's own index is trusted only when its item is the service's current
                // item. Otherwise the current item is looked up in the new playlist by identity,
                // then by uri. For example, a current item at position 3 that moved to 5 selects
                // 5.
                int index = servicePlaylist.getCurrentIndex();
                if (index == -1 || AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem()) == false) {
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

                if (newPlaylist.isValidIndex(index)) {
                    newPlaylist.setCurrentIndex(index);
                }
            }
            // The player state is copied in every case where the service had a playlist, so the
            // new playlist reports the service's real state.
            newPlaylist.playerState = audioService.getState();
        }

        audioService.setPlaylist(newPlaylist);
        audioService.startIndex = 0;
    }

    /**
     * Finds the seek bar again on every call, because onStop clears it. While no playlist of this
     * activity is playing, all controls reset and the list redraws.
     */
    private void updateControls()
    {
        seekBar = (SeekBar)findViewById(com.belnorex.bible.king.james.R.id.seekbar);
        if (seekBar == null) {
            return;
        }

        if (audioService == null || isPlayingThisPlaylist() == false) {
            seekBar.setEnabled(false);
            seekBar.setProgress(0);
            updatePlayPauseButtons(false);
            setCurrentTime("0:00");
            setTotalTime("0:00");
            setTrackTitle(getString(com.belnorex.bible.king.james.R.string.no_track));
            stopTitleBlink();
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
            return;
        }

        seekBar.setEnabled(true);

        if (audioService.hasTrack()) {
            seekBar.setMax(audioService.getDuration());

            // The title is replaced only when it is missing or shows "no track", so a title
            // already set by a broadcast is not overwritten.
            if (trackTitleView == null || statusText == null || statusText.equals(getString(com.belnorex.bible.king.james.R.string.no_track))) {
                setTrackTitle(audioService.getNowPlayingText());
            }

            int currentPosition = audioService.getPosition();
            if (currentPosition != -1) {
                seekBar.setProgress(currentPosition);
                setCurrentTime(TimeFormatter.format(currentPosition));
            } else {
                seekBar.setProgress(0);
                setCurrentTime("0:00");
            }

            int totalTime = audioService.getDuration();
            setTotalTime((totalTime != -1) ? TimeFormatter.format(totalTime) : "0:00");

            // Starts the once-a-second progress loop only while playing. The loop stops itself
            // when playback stops.
            if (audioService.isPlaying()) {
                seekBar.postDelayed(progressTask, 1000);
            }
        } else {
            seekBar.setProgress(0);
        }

        // A new listener is installed on every call, so it always reads the current service and
        // playlist fields.
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
            {
                // Programmatic setProgress calls, from progressTask and the receivers, also fire
                // this callback with fromUser false. The check keeps them from turning into seeks.
                if (fromUser && audioService != null) {
                    // A drag only seeks this activity's own playback, but the label follows the
                    // thumb either way.
                    if (isPlayingThisPlaylist()) {
                        audioService.seekTo(progress);
                    }
                    setCurrentTime(TimeFormatter.format(progress));
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar)
            {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar)
            {
            }
        });

        updatePlayPauseButtons(audioService.isPlaying());
    }

    /**
     * Selects the index and takes the item from the adapter, returning if there is none. It then
     * gives the service this playlist and sends the play intent. Controls refresh at once when
     * bound, or after the bind this call starts.
     */
    private void playTrack(int index)
    {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }

        AudioItem item = null;

        AudioListAdapter adapter = (AudioListAdapter)recyclerView.getAdapter();
        if (adapter != null) {
            item = adapter.getItem(index);
        }

        if (item == null) {
            return;
        }

        if (audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            audioService.setAutoResume(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra(EXTRA_TRACK_INDEX, index);
            startService(intent);

            // Clearing the cached view makes setTrackTitle look the label up again.
            trackTitleView = null;
            if (serviceBound) {
                updateControls();
            } else {
                // The bind uses the play intent and marks bindRequested, so onStart does not bind
                // a second time.
                bindRequested = true;
                bindService(intent, playlistConnection, Context.BIND_AUTO_CREATE);
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if ("com.belnorex.bible.king.james.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.belnorex.bible.king.james.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * Receives the playlist manager's broadcasts. A loaded or expanded playlist is adopted with
     * the stored modes, "not loaded" falls back to expansion, and an expansion error stops the
     * spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            boolean replaceServicePlaylist = true;

            if ("com.belnorex.bible.king.james.Audio178014.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // The check runs before the playlist field is replaced, so it compares the service
                // with the old playlist. A service holding another playlist keeps it.
                if (audioService == null
                        || audioService.getPlaylist() != null && audioService.getPlaylist().isSamePlaylist(playlist) == false) {
                    replaceServicePlaylist = false;
                }

                // The modes are read before the swap and come from preferences first, so the
                // user's choices override whatever the loaded file held.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist loadedPlaylist = Audio178014_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshList();
                    updateModeIndicators();
                    // Saving right after loading writes the playlist back with those modes
                    // applied.
                    savePlaylist();
                    // Because replaceServicePlaylist stays true only when audioService is
                    // non-null, the service is not null here.
                    if (replaceServicePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                    updateControls();
                    if (audioService != null && isPlayingThisPlaylist()
                            && audioService.getState() == AudioService.PlaybackState.Paused) {
                        startTitleBlink();
                    }
                }
            } else if ("com.belnorex.bible.king.james.Audio178014.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // Nothing saved, or too old: rebuild from the resource arrays instead.
                expandPlaylist();
            } else if ("com.belnorex.bible.king.james.Audio178014.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                if (audioService == null
                        || audioService.getPlaylist() != null && audioService.getPlaylist().isSamePlaylist(playlist) == false) {
                    replaceServicePlaylist = false;
                }

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist loadedPlaylist = Audio178014_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshList();
                    updateModeIndicators();
                    if (replaceServicePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }
                // The spinner stops whether or not an expanded playlist was delivered.
                stopRefreshSpin();
            } else if ("com.belnorex.bible.king.james.Audio178014.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The status extra holds a PlaylistStatus name. Only ERROR_EXPANDING acts, by
                // stopping the spinner. A name that is not a constant makes valueOf throw.
                String status = intent.getStringExtra("com.belnorex.bible.king.james.PlaylistManager.extra.STATUS");
                if (status != null) {
                    switch (PlaylistStatus.valueOf(status)) {
                        case ERROR_EXPANDING:
                            stopRefreshSpin();
                            break;

                        default:
                            break;
                    }
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
        }
    }

    /**
     * Every broadcast is ignored unless the service is playing this activity's playlist, so
     * another screen's playback does not touch these controls.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if (isPlayingThisPlaylist() == false) {
                return;
            } else if ("com.belnorex.bible.king.james.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("com.belnorex.bible.king.james.extra.STATE");
                intent.getIntExtra(EXTRA_PLAYER_TYPE, 0);
                // Paused blinks the time. Playing refreshes everything and stops the blink.
                // Stopped resets the bar and clears the title. Preparing shows the upcoming title
                // with the pause button and a zeroed bar.
                switch (AudioService.PlaybackState.valueOf(state)) {
                    case Paused:
                        updatePlayPauseButtons(false);
                        startTitleBlink();
                        break;

                    case Playing:
                        updateControls();
                        updatePlayPauseButtons(true);
                        stopTitleBlink();
                        break;

                    case Stopped:
                        resetSeekBar();
                        updatePlayPauseButtons(false);
                        stopTitleBlink();
                        // The title is blanked on stop unless it already reads "no track", which
                        // stays visible.
                        if (statusText != null && statusText.equals(getString(com.belnorex.bible.king.james.R.string.no_track)) == false) {
                            setTrackTitle("");
                        }
                        break;

                    case Preparing:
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

                    default:
                        break;
                }
                // After any state change the list redraws, so each row can show the new playback
                // state.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.belnorex.bible.king.james.broadcast.POSITION_CHANGED".equals(action)) {
                // The service reports seeks in the same units the bar uses, so the position goes
                // straight into setProgress and the formatter.
                if (seekBar != null) {
                    int seekPosition = intent.getIntExtra("com.belnorex.bible.king.james.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    setCurrentTime(TimeFormatter.format(seekPosition));
                }
            } else if ("com.belnorex.bible.king.james.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // An empty text becomes "no track". A non-empty text that arrives while stopped is
                // blanked unless the title already reads "no track". For example, "Song" arriving
                // after a stop gives an empty title.
                String title = intent.getStringExtra("com.belnorex.bible.king.james.extra.NOW_PLAYING_TEXT");
                if (title == null || title.length() == 0) {
                    title = getString(com.belnorex.bible.king.james.R.string.no_track);
                } else if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped) {
                    if (statusText != null && statusText.equals(getString(com.belnorex.bible.king.james.R.string.no_track)) == false) {
                        title = "";
                    }
                }
                setTrackTitle(title);
            } else if ("com.belnorex.bible.king.james.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.belnorex.bible.king.james.broadcast.ERROR".equals(action)) {
                // A non-null error message replaces the track title, so failures show in the
                // control bar.
                String error = intent.getStringExtra("com.belnorex.bible.king.james.extra.ERROR_MESSAGE");
                if (error != null) {
                    setTrackTitle(error);
                }
            }
        }
    }

    // brings the cache states of the playlist items in line with the files and the player
    final class CacheSyncTask extends AsyncTask
    {
        /**
         * Set before execute. Both background and post-execute code reach the activity's fields
         * only through this reference.
         */
        Audio178014 owner;

        @Override
        protected final void onPostExecute(Object o)
        {
            // The background result is always a Boolean and is unboxed here.
            boolean dataHasChanged = (Boolean)o;

            // A cancelled task never touches the adapter, because onStop may already have released
            // the views and services.
            if (isCancelled() == false && dataHasChanged) {
                if (owner.recyclerView != null) {
                    RecyclerView.Adapter adapter = owner.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }

        @Override
        protected final void onCancelled()
        {
        }

        @Override
        protected final Object doInBackground(Object[] params)
        {
            // The service is read once, so the whole pass uses one reference even if the field
            // changes meanwhile.
            AudioService audioService = owner.audioService;
            boolean dataHasChanged = false;

            // Without a playlist or a cache service there is nothing to reconcile, and the result
            // is false.
            if (owner.playlist != null && owner.cacheService != null) {
                boolean cacheEnabled = CacheSettings.isCacheEnabled();
                boolean downloadEnabled = CacheSettings.isAutoDownloadEnabled();

                if (audioService != null) {
                    boolean isPlayingThisPlaylist = owner.playlist.isSamePlaylist(audioService.getPlaylist());
                    // When the service plays another playlist, AudioItem.empty() stands in, and
                    // the playlist's items are compared against it.
                    AudioItem audioServiceItem = (isPlayingThisPlaylist ? audioService.getCurrentItem() : AudioItem.empty());

                    int size = owner.playlist.size();

                    for (int i = 0; i < size; i++) {
                        if (isCancelled()) {
                            break;
                        }

                        AudioItem item = owner.playlist.getItem(i);
                        if (item == null) {
                            continue;
                        }

                        final String uri = item.uri;
                        boolean currentTrack = item.isSameAs(audioServiceItem);

                        // fix cache item states first
                        if (owner.cacheService.isAvailable(uri)) {
                            // A cached flag stays only while caching is enabled and the file
                            // exists. Otherwise it is cleared.
                            CacheItem cacheItem = owner.cacheService.getItem(uri);
                            if (cacheItem.cached) {
                                if ((cacheEnabled && owner.isCachedFileAvailable(cacheItem.fileName)) == false) {
                                    owner.cacheService.setItemFlag(uri, false);
                                    dataHasChanged = true;
                                }
                            } else {
                                // A DOWNLOADED entry without the flag gets the flag when the file
                                // is present, or goes back to NONE otherwise.
                                if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (cacheEnabled && owner.isCachedFileAvailable(cacheItem.fileName)) {
                                        owner.cacheService.setItemFlag(uri, true);
                                    } else {
                                        owner.cacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                    dataHasChanged = true;
                                }
                            }

                            // now fix queue or playback if necessary
                            CacheItem.CacheState state = cacheItem.state;
                            // Queued entries resume downloading when auto-download is on, but only
                            // for downloadable, non-live items.
                            if (downloadEnabled && state == CacheItem.CacheState.QUEUED) {
                                if (item.isDownloadable() && item.type.isLiveStream() == false) {
                                    owner.cacheService.download(item.uri);
                                }
                            } else if (state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) {
                                // A PLAYING or STREAMING mark on anything other than the service's
                                // current track of this playlist is stale and becomes STOPPED.
                                if (isPlayingThisPlaylist == false || currentTrack == false) {
                                    owner.cacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
                                    dataHasChanged = true;
                                }
                            }
                        }

                        // now update play & pause states of currently playing item
                        if (isPlayingThisPlaylist) {
                            // The current track is marked STREAMING or PLAYING while playing, and
                            // continue skips the paused check. It is marked PAUSED only when the
                            // service is paused.
                            if (currentTrack) {
                                if (audioService.isPlaying()) {
                                    if (audioService.isStreaming()) {
                                        owner.cacheService.setItemStatus(uri, CacheItem.CacheState.STREAMING);
                                    } else {
                                        owner.cacheService.setItemStatus(uri, CacheItem.CacheState.PLAYING);
                                    }
                                    dataHasChanged = true;
                                    continue;
                                }

                                if (audioService.isPaused()) {
                                    owner.cacheService.setItemStatus(uri, CacheItem.CacheState.PAUSED);
                                    dataHasChanged = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a service the pass only repairs the cached flags. Play states are
                    // left as they are.
                    int size = owner.playlist.size();

                    for (int i = 0; i < size; i++) {
                        if (isCancelled()) {
                            break;
                        }

                        AudioItem item = owner.playlist.getItem(i);
                        if (item == null) {
                            continue;
                        }

                        final String uri = item.uri;

                        // just fix cache item states
                        if (owner.cacheService.isAvailable(uri)) {
                            CacheItem cacheItem = owner.cacheService.getItem(uri);
                            if (cacheItem.cached) {
                                // A consistent cached entry is skipped. The same flag and
                                // DOWNLOADED rules as above apply to the rest.
                                if ((cacheEnabled && owner.isCachedFileAvailable(cacheItem.fileName)) != false) {
                                    continue;
                                }

                                owner.cacheService.setItemFlag(uri, false);
                            } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                if (cacheEnabled && owner.isCachedFileAvailable(cacheItem.fileName)) {
                                    owner.cacheService.setItemFlag(uri, true);
                                } else {
                                    owner.cacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                }
                            } else {
                                continue;
                            }

                            // Reached only after a flag or status was written, so dataHasChanged
                            // means a real change was made.
                            dataHasChanged = true;
                        }
                    }
                }
            }

            return dataHasChanged;
        }
    }

    /**
     * Reads the row index saved by savePlaybackState, defaulting to 0, and scrolls to it.
     */
    private void restoreListPosition()
    {
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs == null) {
            return;
        }

        int listIndex = prefs.getInt(KEY_LIST_INDEX, 0);
        if (layoutManager != null) {
            layoutManager.scrollToPosition(listIndex);
        }
    }

    /**
     * The first call creates the adapter, with this activity as context and both listeners. Later
     * calls just swap the playlist. The saved scroll position is then restored and any pending
     * auto-play runs.
     */
    private void refreshList()
    {
        if (recyclerView == null) {
            return;
        }

        if (recyclerView.getAdapter() == null) {
            recyclerView
                    .setAdapter(new AudioListAdapter(this, this, this, playlist, com.belnorex.bible.king.james.R.layout.audio_list_row_audio178014));
        } else {
            AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        restoreListPosition();

        if (playlist != null && audioService != null) {
            if (autoPlayIndex >= 0) {
                boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                // Auto-play starts only when the service is stopped, or paused on a different
                // playlist, so playback already going on is not interrupted. The request is
                // dropped either way.
                if (audioService.isStopped() || (audioService.isPaused() && samePlaylist == false)) {
                    playTrack(autoPlayIndex);
                }

                autoPlayIndex = -1;
            } else if (pendingAutoPlay) {
                boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && samePlaylist == false)) {
                    playTrack(0);
                }
            } else {
                // With no auto-play request there is nothing to clear, so the method returns
                // early.
                return;
            }

            pendingAutoPlay = false;
        }
    }

    /**
     * Reads the player type, binds both services unless already bound or binding, and registers
     * the three local receivers. The receivers are null-checked so they are never registered
     * twice.
     */
    @Override
    public void onStart()
    {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        if (serviceBound == false && bindRequested == false) {
            bindRequested = true;
            // The first bind uses the service's START action with player type 0.
            Intent startIntent = new Intent("com.belnorex.bible.king.james.audio.action.START", null, this, AudioService.class);
            startIntent.putExtra(EXTRA_PLAYER_TYPE, 0);
            bindService(startIntent, playlistConnection, Context.BIND_AUTO_CREATE);
        }
        if (cacheBound == false) {
            bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }

        if (serviceReceiver == null) {
            final IntentFilter intentFilter = new IntentFilter("com.belnorex.bible.king.james.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.belnorex.bible.king.james.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.belnorex.bible.king.james.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.belnorex.bible.king.james.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.belnorex.bible.king.james.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            serviceReceiver = new AudioServiceReceiver();
            if (serviceReceiver != null) {
                broadcastManager.registerReceiver(serviceReceiver, intentFilter);
            }
        }

        if (ringtoneReceiver == null) {
            final IntentFilter ringtoneFilter = new IntentFilter("com.belnorex.bible.king.james.SetRingtoneService.RINGTONE_SET");
            ringtoneFilter.addAction("com.belnorex.bible.king.james.SetRingtoneService.ERROR");
            ringtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, ringtoneFilter);
            }
        }

        if (playlistReceiver == null) {
            final IntentFilter intentFilter = new IntentFilter("com.belnorex.bible.king.james.Audio178014.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.belnorex.bible.king.james.Audio178014.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.belnorex.bible.king.james.Audio178014.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.belnorex.bible.king.james.Audio178014.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.belnorex.bible.king.james.Audio178014.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, intentFilter);
            }
        }

        // Until the service connects this shows the "no track" state. playlistConnection calls
        // updateControls again once it binds.
        updateControls();
    }

    /**
     * Saves an expandable playlist unless the manager is already saving or expanding. It then
     * cancels the sync, unbinds, unregisters, and drops cached views, releasing everything that
     * onStart acquired.
     */
    @Override
    public void onStop()
    {
        super.onStop();

        if (playlistExpandable && Audio178014_PlaylistManager.isSavingOrExpanding(this) == false) {
            savePlaylist();
        }

        // cancel(true) may interrupt the background pass, and onPostExecute skips cancelled
        // results.
        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        if (serviceBound || bindRequested) {
            unbindService(playlistConnection);
            serviceBound = false;
            bindRequested = false;
        }
        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
        }

        if (serviceReceiver != null) {
            broadcastManager.unregisterReceiver(serviceReceiver);
            serviceReceiver = null;
        }

        if (ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        stopTitleBlink();

        // The views are nulled so the next updateControls and setTrackTitle look them up again.
        trackTitleView = null;
        seekBar = null;

        stopRefreshSpin();
    }

    /**
     * The info lookup is cancelled and the service reference dropped, so late callbacks find
     * nothing to update.
     */
    @Override
    public void onDestroy()
    {
        if (infoTask != null) {
            infoTask.cancel(true);
            infoTask = null;
        }

        pendingItem = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    public void onPause()
    {
        super.onPause();

        // Saves the first fully visible row and the playlist state each time the screen is paused.
        savePlaybackState();

        retaining = false;
    }

    /**
     * Share is always put in the toolbar or removed from the menu. Refresh stays only when
     * refreshNeeded is set, and a deferred spin request is honored here, once the item exists.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(com.belnorex.bible.king.james.R.menu.audio_list_options_menu, menu);

        if (shareInMenu) {
            MenuItem shareItem = menu.findItem(com.belnorex.bible.king.james.R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(com.belnorex.bible.king.james.R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(com.belnorex.bible.king.james.R.id.share);
        }

        if (refreshNeeded) {
            refreshItem = menu.findItem(com.belnorex.bible.king.james.R.id.refresh);
            if (progressWhenReady) {
                startRefreshSpin();
            }
        } else {
            refreshItem = null;
            menu.removeItem(com.belnorex.bible.king.james.R.id.refresh);
        }

        return super.createOptionsMenu(inflater, menu);
    }

    /**
     * Each time the menu opens, the stored shuffle and repeat modes are marked as the checked
     * radio items.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        MenuItem shuffleItem = menu.findItem(com.belnorex.bible.king.james.R.id.shuffle_mode);
        if (shuffleItem != null) {
            SubMenu shuffleMenu = shuffleItem.getSubMenu();
            if (shuffleMenu != null) {
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                MenuItem modeItem = shuffleMenu.findItem((shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) ? com.belnorex.bible.king.james.R.id.shuffle_mode_off : com.belnorex.bible.king.james.R.id.shuffle_mode_on);
                if (modeItem != null) {
                    modeItem.setChecked(true);
                }
            }
        }

        MenuItem repeatItem = menu.findItem(com.belnorex.bible.king.james.R.id.repeat_mode);
        if (repeatItem != null) {
            SubMenu repeatMenu = repeatItem.getSubMenu();
            if (repeatMenu != null) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                int menuItemId;

                switch (repeatMode) {
                    case ONE_TRACK:
                        menuItemId = com.belnorex.bible.king.james.R.id.repeat_mode_single;
                        break;

                    case ALL_TRACKS:
                        menuItemId = com.belnorex.bible.king.james.R.id.repeat_mode_all;
                        break;

                    case OFF:
                    default:
                        menuItemId = com.belnorex.bible.king.james.R.id.repeat_mode_off;
                        break;
                }

                MenuItem modeItem = repeatMenu.findItem(menuItemId);
                if (modeItem != null) {
                    modeItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * replay true means the item was handled. The shuffle items leave it false, so the superclass
     * handler also runs for them, as it does for unknown items.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean replay = false;

        switch (item.getItemId()) {
            case com.belnorex.bible.king.james.R.id.goto_current_track:
            {
                // This item only shows a toast and changes nothing.
                Toast.makeText(this, com.belnorex.bible.king.james.R.string.no_current_track, Toast.LENGTH_LONG).show();
                replay = true;
            }
            break;

            case com.belnorex.bible.king.james.R.id.refresh:
            {
                // The list position is saved before the refresh replaces the playlist.
                savePlaybackState();
                expandPlaylist();

                getEventName();
                getString(com.belnorex.bible.king.james.R.string.Audio178014_activity_title);
                Analytics.trackEvent(TAG, "Refresh", "Audio178014");
                Analytics.logEvent(TAG, "Refresh", null);

                replay = true;
            }
            break;

            case com.belnorex.bible.king.james.R.id.shuffle_mode_on:
            {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                replay = false;
            }
            break;

            case com.belnorex.bible.king.james.R.id.shuffle_mode_off:
            {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                replay = false;
            }
            break;

            case com.belnorex.bible.king.james.R.id.repeat_mode_off:
            {
                // The repeat items act only when a playlist exists. Otherwise replay stays false
                // and the superclass sees the item.
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    replay = true;
                }
            }
            break;

            case com.belnorex.bible.king.james.R.id.repeat_mode_single:
            {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    replay = true;
                }
            }
            break;

            case com.belnorex.bible.king.james.R.id.repeat_mode_all:
            {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    replay = true;
                }
            }
            break;

            case com.belnorex.bible.king.james.R.id.stop:
            {
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                replay = true;
            }
            break;

            case com.belnorex.bible.king.james.R.id.share:
            {
                String shareMsg = "";

                // Prefers the service's now-playing text, skipping empty text or "no track", and
                // appends the uri for a remote item.
                if (audioService != null && audioService.hasTrack()) {
                    String currentTitle = audioService.getNowPlayingText();
                    if (currentTitle != null && currentTitle.length() > 0 && currentTitle.equals(getString(com.belnorex.bible.king.james.R.string.no_track)) == false) {
                        shareMsg = getString(com.belnorex.bible.king.james.R.string.listening_to, currentTitle);
                    }

                    AudioItem audioItem = audioService.getCurrentItem();
                    if (audioItem != null) {
                        if (audioItem.isRemote()) {
                            if (shareMsg.length() > 0) {
                                shareMsg += " ";
                            }
                            shareMsg += audioItem.uri;
                        }
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    // Without a service track, the activity playlist's selected item supplies the
                    // label.
                    shareMsg = buildTrackLabel(playlist.getCurrentItem());
                }

                // When everything is empty, the label falls back to AdGate.getTitle with
                // trackIndex.
                if (shareMsg.length() == 0) {
                    shareMsg = getString(com.belnorex.bible.king.james.R.string.listening_to, AdGate.getTitle(this, trackIndex));
                }

                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, shareMsg);
                startActivity(intent);

                replay = true;
            }
            break;

        default:
            break;
        }

        return replay || super.onOptionsItemSelected(item);
    }

    /**
     * Each entry's item id is the track index, and its group id picks the action: 6 info, 1
     * ringtone, 2 notification, 3 alarm, 4 share. onContextItemSelected decodes both.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int index)
    {
        if (playlist != null && playlist.isValidIndex(index)) {
            AudioItem item = playlist.getItem(index);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, index, Menu.NONE, com.belnorex.bible.king.james.R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(com.belnorex.bible.king.james.R.string.audio_context_menu_title);
            }

            // The ringtone entry also needs a phone, matching the check that setAsSound makes
            // later.
            if (ringtoneAllowed && hasPhoneService()) {
                menu.add(1, index, Menu.NONE, com.belnorex.bible.king.james.R.string.audio_context_menu_ringtone);
            }

            if (notificationAllowed) {
                menu.add(2, index, Menu.NONE, com.belnorex.bible.king.james.R.string.audio_context_menu_notification_sound);
            }

            if (alarmAllowed) {
                menu.add(3, index, Menu.NONE, com.belnorex.bible.king.james.R.string.audio_context_menu_alarm_sound);
            }

            if (shareAllowed) {
                menu.add(4, index, Menu.NONE, com.belnorex.bible.king.james.R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * The item id carries the track index and the group id selects the action. An id of -1 is
     * passed to the superclass unhandled.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        final int index = item.getItemId();
        if (index == -1) {
            return super.onContextItemSelected(item);
        }

        switch (item.getGroupId()) {
            case 6:
            {
                // Storing pendingItem before showDialog matters, because onPrepareDialog for the
                // progress dialog reads it to start the lookup.
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null) {
                        pendingItem = audioItem;
                        showDialog(GETTING_TRACK_INFO);
                    }
                }

                return true;
            }

            case 1:
            {
                // Sound entries need both permissions. Write-settings is handled first, through
                // the settings screen, then storage, through ensureStoragePermission.
                if (ringtoneAllowed) {
                    if (canWriteSettings()) {
                        ensureStoragePermission(1, index);
                    } else {
                        requestSettingsPermission(1, index);
                    }
                }
            }
            break;

            case 2:
            {
                if (notificationAllowed) {
                    if (canWriteSettings()) {
                        ensureStoragePermission(2, index);
                    } else {
                        requestSettingsPermission(2, index);
                    }
                }
            }
            break;

            case 3:
            {
                if (alarmAllowed) {
                    if (canWriteSettings()) {
                        ensureStoragePermission(3, index);
                    } else {
                        requestSettingsPermission(3, index);
                    }
                }
            }
            break;

            case 4:
            {
                // Shares the row's label. buildTrackLabel always returns the wrapped text, so the
                // empty-message fallback depends on what that string resource gives.
                if (shareAllowed) {
                    Intent intent = null;

                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null) {
                            String shareMsg = buildTrackLabel(audioItem);
                            if (shareMsg.length() == 0) {
                                shareMsg = getString(com.belnorex.bible.king.james.R.string.listening_to, AdGate.getTitle(this, trackIndex));
                            }
                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, shareMsg);
                        } else {
                            Toast.makeText(this, com.belnorex.bible.king.james.R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, com.belnorex.bible.king.james.R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }

                    if (intent != null) {
                        startActivity(intent);
                    }
                }
            }
            break;

            case 11:
            {
                // Downloads and then plays. A PLAY intent for the service, with index, playlist
                // id, manager prefix, optional title and a pending playlist-load intent, is
                // wrapped in a PendingIntent that the cache fires when the download is done.
                if (playlist != null) {
                    final AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null && audioItem.isDownloadable() && audioItem.type.isLiveStream() == false) {
                        // Each PendingIntent gets a fresh request code, so Android does not treat
                        // it as the same as an earlier one with a matching intent and reuse it.
                        int playNowRequestCode = IdGenerator.next();
                        Playlist tempPlaylist = playlist;
                        final String audioTitle = audioItem.title;
                        Intent i = new Intent("com.belnorex.bible.king.james.audio.action.PLAY", null, this, AudioService.class);
                        i.putExtra(EXTRA_TRACK_INDEX, index);
                        i.putExtra(EXTRA_PLAYER_TYPE, 0);

                        if (tempPlaylist != null) {
                            i.putExtra("com.belnorex.bible.king.james.extra.PLAYLIST_ID", tempPlaylist.id);
                        }
                        i.putExtra("com.belnorex.bible.king.james.extra.PLAYLIST_MANAGER_PREFIX", Audio178014_PlaylistManager.getActionPrefix());

                        if (audioTitle != null && audioTitle.isEmpty() == false) {
                            i.putExtra(EXTRA_TITLE, audioTitle);
                        }
                        Intent managerIntent = Audio178014_PlaylistManager.createLoadIntent(this, "Audio178014_playlist.json");
                        i.putExtra("com.belnorex.bible.king.james.extra.PLAYLIST_LOAD_INTENT",
                                   PendingIntent.getService(this, IdGenerator.next(), managerIntent, 0));

                        PendingIntent playNowIntent = PendingIntent.getService(this, playNowRequestCode, i, 0);
                        if (playNowIntent != null) {
                            // A bound cache service is called directly. Otherwise the same request
                            // goes out as a DOWNLOAD intent with autoplay set.
                            if (cacheService != null) {
                                cacheService.startDownload(audioItem.uri, false, true, playNowIntent);
                            } else {
                                Intent mainIntent = new Intent("com.belnorex.bible.king.james.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                mainIntent.putExtra("com.belnorex.bible.king.james.extra.FROM_URI", audioItem.uri);
                                mainIntent.putExtra("com.belnorex.bible.king.james.extra.AUTOPLAY", true);
                                mainIntent.putExtra("com.belnorex.bible.king.james.extra.AUTOPLAY_INTENT", playNowIntent);
                                startService(mainIntent);
                            }

                            getEventName();
                            getString(com.belnorex.bible.king.james.R.string.Audio178014_activity_title);
                            Analytics.trackEvent(TAG, "Play", "Audio178014");
                        } else {
                            Toast.makeText(this, com.belnorex.bible.king.james.R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
            }
            break;

            case 12:
            {
                // Downloads without playing, either directly or through a DOWNLOAD intent with
                // autoplay false. Live streams and non-downloadable items are skipped.
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null && audioItem.isDownloadable() && audioItem.type.isLiveStream() == false) {
                        if (cacheService == null) {
                            Intent cacheIntent = new Intent("com.belnorex.bible.king.james.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            cacheIntent.putExtra("com.belnorex.bible.king.james.extra.FROM_URI", audioItem.uri);
                            cacheIntent.putExtra("com.belnorex.bible.king.james.extra.AUTOPLAY", false);
                            startService(cacheIntent);
                        } else {
                            cacheService.download(audioItem.uri);
                        }
                    }
                }
            }
            break;

            case 13:
            {
                // Cancelling a download needs the bound cache service. No intent fallback is made.
                if (playlist != null && cacheService != null) {
                    AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null) {
                        cacheService.cancelDownload(audioItem.uri);
                    }
                }
            }
            break;

            case 14:
            case 15:
            {
                // Groups 14 and 15 both play the row through playTrack and log a play event.
                playTrack(index);

                getEventName();
                getString(com.belnorex.bible.king.james.R.string.Audio178014_activity_title);
                Analytics.trackEvent(TAG, "Play", "Audio178014");
            }
            break;

            case 16:
            {
                // Pause is sent only when the service plays this playlist and this row is its
                // current index, so pausing from some other row does nothing.
                if (audioService != null && playlist != null
                        && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                    audioService.startIndex = 0;
                    audioService.setAutoResume(false);
                    Intent i = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(i);
                }
            }
            break;

            case 17:
            {
                if (audioService != null && playlist != null
                        && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                    audioService.startIndex = 0;
                    audioService.setAutoResume(false);
                    Intent i = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(i);
                }
            }
            break;

            case 18:
            {
                // On the current row, this seeks to 0 and resets the stored size. On other rows
                // only the size is reset, and that needs the cache service. The list redraws
                // whenever something changed.
                if (audioService != null && playlist != null) {
                    boolean refreshList = false;

                    if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                        audioService.startIndex = 0;
                        audioService.setAutoResume(false);
                        audioService.seekTo(0);
                        if (cacheService != null) {
                            cacheService.setItemSize(playlist.getUri(index), 0);
                        }
                        refreshList = true;
                    } else if (cacheService != null) {
                        cacheService.setItemSize(playlist.getUri(index), 0);
                        refreshList = true;
                    }

                    if (refreshList) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
            }
            break;

            case 19:
            {
                // Deletes the cached copy, either directly or through a DELETE intent when the
                // cache service is not bound.
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null) {
                        if (cacheService == null) {
                            Intent cacheIntent = new Intent("com.belnorex.bible.king.james.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            cacheIntent.putExtra("com.belnorex.bible.king.james.extra.FROM_URI", audioItem.uri);
                            startService(cacheIntent);
                        } else {
                            cacheService.deleteItem(audioItem.uri);
                        }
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
     * The progress dialog can be cancelled, and cancelling aborts the lookup. The info dialog's
     * inflated view is kept in trackInfoView for onPrepareDialog to fill.
     */
    @Override
    protected Dialog onCreateDialog(int id)
    {
        Dialog dialog;

        switch (id) {
            case GETTING_TRACK_INFO:
            {
                ProgressDialog progress = new ProgressDialog(this);
                dialog = progress;
                progress.setMessage(getString(com.belnorex.bible.king.james.R.string.getting_track_info));
                progress.setIndeterminate(true);
                progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        // Only a running task is cancelled. Cancelling removes the dialog so it is
                        // rebuilt fresh next time.
                        if (infoTask != null) {
                            infoTask.cancel(true);
                            infoTask = null;
                            pendingItem = null;
                            removeDialog(GETTING_TRACK_INFO);
                        }
                    }
                });
            }
            break;

        case SHOW_TRACK_INFO:
        {
            LayoutInflater layoutInflater = LayoutInflater.from(this);
            trackInfoView = layoutInflater.inflate(com.belnorex.bible.king.james.R.layout.audio_track_info, null);
            dialog = new android.support.v7.app.AlertDialog.Builder(this).setTitle(com.belnorex.bible.king.james.R.string.track_info_dialog_title).setView(trackInfoView)
            .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int whichButton)
                {
                    // Closing the dialog clears the flag, so onSaveInstanceState does not bring it
                    // back after rotation.
                    showingTrackInfo = false;
                }
            })
            .setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog)
                {
                    showingTrackInfo = false;
                }
            })
            .create();
        }
        break;

        default:
            dialog = super.onCreateDialog(id);
            break;
        }
        return dialog;
    }

    /**
     * This runs on every showDialog. For the info dialog it fills the view. For the progress
     * dialog it starts the lookup, which is why a shown progress dialog always means work in
     * flight.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);

        switch (id) {
            case SHOW_TRACK_INFO:
            {
                // Does nothing unless showTrackInfo has set the flag and the view was inflated.
                if (showingTrackInfo && trackInfoView != null) {
                    TextView titleView = (TextView)trackInfoView.findViewById(com.belnorex.bible.king.james.R.id.title_text);
                    if (titleView != null) {
                        titleView.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle
                                : getString(com.belnorex.bible.king.james.R.string.track_has_no_title));
                    }

                    // Artist, album, year, shoutcast and description follow one pattern: heading,
                    // line and text are shown only when the text is non-empty, and hidden
                    // otherwise.
                    View divider = trackInfoView.findViewById(com.belnorex.bible.king.james.R.id.artist_heading);
                    View underline = trackInfoView.findViewById(com.belnorex.bible.king.james.R.id.artist_line);
                    TextView textView = (TextView) trackInfoView.findViewById(com.belnorex.bible.king.james.R.id.artist_text);

                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (divider != null) {
                            divider.setVisibility(View.VISIBLE);
                        }

                        if (underline != null) {
                            underline.setVisibility(View.VISIBLE);
                        }

                        if (textView != null) {
                            textView.setText(trackInfoArtist);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (divider != null) {
                            divider.setVisibility(View.GONE);
                        }

                        if (underline != null) {
                            underline.setVisibility(View.GONE);
                        }

                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    divider = trackInfoView.findViewById(com.belnorex.bible.king.james.R.id.album_heading);
                    underline = trackInfoView.findViewById(com.belnorex.bible.king.james.R.id.album_line);
                    textView = (TextView) trackInfoView.findViewById(com.belnorex.bible.king.james.R.id.album_text);

                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (divider != null) {
                            divider.setVisibility(View.VISIBLE);
                        }

                        if (underline != null) {
                            underline.setVisibility(View.VISIBLE);
                        }

                        if (textView != null) {
                            textView.setText(trackInfoAlbum);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (divider != null) {
                            divider.setVisibility(View.GONE);
                        }

                        if (underline != null) {
                            underline.setVisibility(View.GONE);
                        }

                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    divider = trackInfoView.findViewById(com.belnorex.bible.king.james.R.id.year_heading);
                    underline = trackInfoView.findViewById(com.belnorex.bible.king.james.R.id.year_line);
                    textView = (TextView) trackInfoView.findViewById(com.belnorex.bible.king.james.R.id.year_text);

                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (divider != null) {
                            divider.setVisibility(View.VISIBLE);
                        }

                        if (underline != null) {
                            underline.setVisibility(View.VISIBLE);
                        }

                        if (textView != null) {
                            textView.setText(trackInfoYear);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (divider != null) {
                            divider.setVisibility(View.GONE);
                        }

                        if (underline != null) {
                            underline.setVisibility(View.GONE);
                        }

                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    divider = trackInfoView.findViewById(com.belnorex.bible.king.james.R.id.shoutcast_heading);
                    underline = trackInfoView.findViewById(com.belnorex.bible.king.james.R.id.shoutcast_line);
                    textView = (TextView) trackInfoView.findViewById(com.belnorex.bible.king.james.R.id.shoutcast_text);

                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (divider != null) {
                            divider.setVisibility(View.VISIBLE);
                        }

                        if (underline != null) {
                            underline.setVisibility(View.VISIBLE);
                        }

                        if (textView != null) {
                            textView.setText(trackInfoShoutcast);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (divider != null) {
                            divider.setVisibility(View.GONE);
                        }

                        if (underline != null) {
                            underline.setVisibility(View.GONE);
                        }

                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    divider = trackInfoView.findViewById(com.belnorex.bible.king.james.R.id.description_heading);
                    underline = trackInfoView.findViewById(com.belnorex.bible.king.james.R.id.description_line);
                    textView = (TextView) trackInfoView.findViewById(com.belnorex.bible.king.james.R.id.description_text);

                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (divider != null) {
                            divider.setVisibility(View.VISIBLE);
                        }

                        if (underline != null) {
                            underline.setVisibility(View.VISIBLE);
                        }

                        if (textView != null) {
                            textView.setText(trackInfoDescription);
                            textView.setVisibility(View.VISIBLE);

                            final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(com.belnorex.bible.king.james.R.id.scrollview);
                            if (scrollView != null) {
                                // The scroll is posted so it runs after layout, when the text
                                // height is known and the saved offset can be reached.
                                scrollView.post(new Runnable() {
                                    @Override
                                    public void run()
                                    {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (divider != null) {
                            divider.setVisibility(View.GONE);
                        }

                        if (underline != null) {
                            underline.setVisibility(View.GONE);
                        }

                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }
                }
            }
            break;

            case GETTING_TRACK_INFO:
            {
                // A null pendingItem takes the else branch, which posts an error runnable and logs
                // it.
                final AudioItem item = pendingItem;
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        // A live-stream uri equal to lastBadHtml skips the network lookup and goes
                        // straight to the dialog with empty metadata.
                        if (isNewHtml(item.uri)) {
                            pendingItem = item;
                            MetadataLoader loader = new MetadataLoader(new Audio178014$16(this, item));
                            infoTask = loader;
                            loader.execute(new String[]{ item.uri });
                        } else {
                            showTrackInfo(item, TrackMetadata2.empty());
                        }
                    } else {
                        pendingItem = item;

                        MetadataCallback callback = new Audio178014$17(this, item);

                        // Bundled assets are read through an AssetFileDescriptor. Other items are
                        // fetched by StreamInfoTask from their uri.
                        if (item.isAsset()) {
                            AssetInfoTask assetTask = new AssetInfoTask(callback);
                            infoTask = assetTask;
                            try {
                                String audioURI = item.uri;
                                String audioFolder = playlist != null ? playlist.folder : null;
                                // With folder "audio" and uri "a.mp3" this gives "audio/a.mp3". A
                                // null or empty folder leaves the uri alone.
                                String fileName = (audioFolder != null && !"".equals(audioFolder)) ? (audioFolder + "/" + audioURI) : audioURI;
                                // openFd throws IOException when the file is missing or cannot be
                                // opened as a descriptor. The catch block clears the lookup state
                                // and posts a runnable built with the item.
                                assetTask.execute(new AssetFileDescriptor[]{ getAssets().openFd(fileName) });
                            } catch (IOException e) {
                                e.printStackTrace();
                                infoTask = null;
                                pendingItem = null;
                                if (handler != null) {
                                    handler.post(new Audio178014$18(this, item));
                                }
                            }
                        } else {
                            StreamInfoTask streamTask = new StreamInfoTask(callback);
                            infoTask = streamTask;
                            streamTask.execute(new String[]{ item.uri });
                        }
                    }
                } else {
                    if (handler != null) {
                        handler.post(new Audio178014$19(this));
                    }
                    Analytics.logEvent(TAG, "Show Track Info", "Error (AudioItem null)");
                }
            }
            break;
        }
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    @Override
    public final String[] getActivityClasses()
    {
        return getResources().getStringArray(com.belnorex.bible.king.james.R.array.activity_000_classes);
    }

    @Override
    public final void refreshAds()
    {
        super.refreshAds();
        AdManager.loadContentAd(this, (LinearLayout)findViewById(com.belnorex.bible.king.james.R.id.contentAdLayout));
    }

    /**
     * The broadcast manager is fetched first, because onStart registers receivers with it. Then
     * come the control bar, the button listeners, the list, the Bundle restore, and the choice of
     * playlist source.
     */
    @Override
    public void onCreate(Bundle b)
    {
        super.onCreate(b);

        broadcastManager = LocalBroadcastManager.getInstance(this);

        setActivityTitle(com.belnorex.bible.king.james.R.string.Audio178014_activity_title);

        ViewStub controlsStub = (ViewStub) findViewById(com.belnorex.bible.king.james.R.id.music_controls);
        if (controlsStub != null) {
            controlsStub.setLayoutResource(com.belnorex.bible.king.james.R.layout.music_controls);
            // With View.NO_ID the inflated root keeps the id from its own layout.
            controlsStub.setInflatedId(View.NO_ID);
            View v = controlsStub.inflate();
            // When inflation yields no view, the stub is hidden and the control bar is left out.
            if (v == null) {
                controlsStub.setVisibility(View.GONE);
            }
        }

        if (playButton == null) {
            playButton = (ImageButton) findViewById(com.belnorex.bible.king.james.R.id.play);
        }

        if (playButton != null) {
            playButton.setOnClickListener(this);
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(com.belnorex.bible.king.james.R.id.pause);
        }

        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }

        ImageButton button = (ImageButton) findViewById(com.belnorex.bible.king.james.R.id.prev);
        if (button != null) {
            button.setOnClickListener(this);
        }

        button = (ImageButton) findViewById(com.belnorex.bible.king.james.R.id.next);
        if (button != null) {
            button.setOnClickListener(this);
        }

        button = (ImageButton) findViewById(com.belnorex.bible.king.james.R.id.indicator_shuffle);
        if (button != null) {
            button.setOnClickListener(this);
        }

        button = (ImageButton) findViewById(com.belnorex.bible.king.james.R.id.indicator_repeat);
        if (button != null) {
            button.setOnClickListener(this);
        }

        recyclerView = (RecyclerView) findViewById(com.belnorex.bible.king.james.R.id.recycler);

        // The list's size does not depend on its contents, so adapter changes do not force
        // RecyclerView to re-measure.
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        boolean restoringTrackInfo;
        // A saved pendingItem means a lookup was running. restoringTrackInfo is then true, even if
        // the dialog flag was false.
        if (b != null) {
            restoringTrackInfo = b.getBoolean(IS_SHOWING_TRACK_INFO);
            showingTrackInfo = restoringTrackInfo;
            lastBadHtml = b.getString(LAST_BAD_7_HTML);
            pendingItem = b.getParcelable(GETTING_TRACK_INFO_AUDIO_ITEM);
            if (pendingItem != null) {
                restoringTrackInfo = true;
            }
            trackInfoTitle = b.getString(TRACK_INFO_TITLE);
            trackInfoAlbum = b.getString(TRACK_INFO_ALBUM);
            trackInfoArtist = b.getString(TRACK_INFO_ARTIST);
            trackInfoYear = b.getString(TRACK_INFO_YEAR);
            trackInfoShoutcast = b.getString(TRACK_INFO_SHOUTCAST);
            trackInfoDescription = b.getString(TRACK_INFO_DESCRIPTION);
            trackInfoScrollY = b.getInt(TRACK_INFO_SCROLL_Y, 0);
            statusText = b.getString(STATUS_TEXT);
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            progressWhenReady = b.getBoolean(START_PROGRESS_WHEN_ACTION_READY);
            refreshNeeded = b.getBoolean(NEED_REFRESH_ACTION);
            playlistExpandable = b.getBoolean(PLAYLIST_IS_EXPANDABLE);
        } else {
            restoringTrackInfo = false;
        }

        final Intent intent = getIntent();
        // Auto-play is read only on a fresh launch, so rotation does not start the track again.
        if (intent != null && b == null) {
            autoPlayIndex = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        // Auto-play on bind starts disabled. Only autoPlayIndex from the launch intent can trigger
        // playback.
        pendingAutoPlay = false;

        // When the manager is idle, an expandable list is loaded from its saved file, and a fixed
        // list is built right here and shown.
        if (Audio178014_PlaylistManager.isLoadingOrExpanding(this) == false) {
            playlistExpandable = Playlist.isExpandable(this, com.belnorex.bible.king.james.R.array.Audio178014_track_types, com.belnorex.bible.king.james.R.array.Audio178014_track_files);
            if (playlistExpandable) {
                refreshNeeded = true;
                // 86400000 ms is one day. The age limit drops to 0 while a track-info dialog is
                // being restored.
                loadPlaylist(!showingTrackInfo && !restoringTrackInfo ? 86400000L : 0L);
            } else {
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.id = "Audio178014/playlist_135";
                Playlist.PlaylistExpander loaded = expander.addTracks(this, com.belnorex.bible.king.james.R.array.Audio178014_track_files,
                        com.belnorex.bible.king.james.R.array.Audio178014_track_titles,
                        com.belnorex.bible.king.james.R.array.Audio178014_track_descriptions,
                        com.belnorex.bible.king.james.R.array.Audio178014_track_types);
                loaded.expandMode = Playlist.ExpandMode.AUTOMATIC;
                loaded.shuffleMode = getShuffleMode();
                loaded.repeatMode = getRepeatMode();
                loaded.ownerClass = getClass().getName();
                playlist = loaded.build();
                refreshList();
            }
        } else {
            // While the manager is busy its result comes through the receiver. The expandable flag
            // is recomputed only on a fresh start, because otherwise the Bundle has already
            // supplied it.
            if (b == null) {
                playlistExpandable = Playlist.isExpandable(this, com.belnorex.bible.king.james.R.array.Audio178014_track_types, com.belnorex.bible.king.james.R.array.Audio178014_track_files);
                refreshNeeded = playlistExpandable;
            }

            if (Audio178014_PlaylistManager.isExpanding(this)) {
                startRefreshSpin();
            }
        }

        // Makes the hardware volume keys adjust the music stream on this screen.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadContentAd(this, (LinearLayout)findViewById(com.belnorex.bible.king.james.R.id.contentAdLayout));

        final Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            rotation = display.getRotation();
        }

        // The white sentinel makes applyThemeColors take the tints from the toolbar theme.
        applyThemeColors(0xFFFFFFFF);
    }

    /**
     * Marks that a configuration change is retaining the instance. onPause resets the flag.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        retaining = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle b)
    {
        super.onSaveInstanceState(b);

        // The item is saved only while a lookup is pending, so onCreate can recognize and restart
        // it.
        if (pendingItem != null) {
            b.putParcelable(GETTING_TRACK_INFO_AUDIO_ITEM, pendingItem);
        }

        b.putString(LAST_BAD_7_HTML, lastBadHtml);

        b.putBoolean(IS_SHOWING_TRACK_INFO, showingTrackInfo);
        // The scroll offset is read from the live view only while the dialog is showing. Otherwise
        // the key is absent and onCreate falls back to 0.
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(com.belnorex.bible.king.james.R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                b.putInt(TRACK_INFO_SCROLL_Y, trackInfoScrollY);
            }
        }

        b.putString(TRACK_INFO_TITLE, trackInfoTitle);
        b.putString(TRACK_INFO_ALBUM, trackInfoAlbum);
        b.putString(TRACK_INFO_ARTIST, trackInfoArtist);
        b.putString(TRACK_INFO_YEAR, trackInfoYear);
        b.putString(TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
        b.putString(TRACK_INFO_DESCRIPTION, trackInfoDescription);
        b.putBoolean(START_PROGRESS_WHEN_ACTION_READY, progressWhenReady);
        b.putBoolean(NEED_REFRESH_ACTION, refreshNeeded);
        b.putBoolean(PLAYLIST_IS_EXPANDABLE, playlistExpandable);
        b.putString(STATUS_TEXT, statusText);
    }

    @Override
    public void onResume()
    {
        super.onResume();
    }

    /**
     * Saves the first fully visible row, or 0 when there is none, along with the player state and
     * current index. Nothing is written before the layout manager exists.
     */
    private void savePlaybackState()
    {
        int index = 0;
        if (layoutManager != null) {
            index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == RecyclerView.NO_POSITION) {
                index = 0;
            }
        } else {
            return;
        }

        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs == null) {
            return;
        }

        SharedPreferences.Editor editor = prefs.edit();
        if (editor == null) {
            return;
        }

        editor.putInt(KEY_LIST_INDEX, index);

        if (playlist != null) {
            editor.putString(KEY_SAVED_STATE, playlist.playerState.name());
            editor.putInt(KEY_SAVED_TRACK, playlist.getCurrentIndex());
        }

        editor.commit();
    }

    /**
     * For an expandable list, status EXPANDED means expand again and SAVED means reload with a
     * one-day age limit. Any other status does nothing.
     */
    @Override
    protected void onRestart()
    {
        super.onRestart();

        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Audio178014_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
            }
        }
    }

    @Override
    public void onClick(View v)
    {
        if (v != null) {
            final int id = v.getId();
            if (id == com.belnorex.bible.king.james.R.id.play) {
                // Play gives the service this playlist and plays its current index, or 0 when
                // there is no playlist.
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    intent.putExtra(EXTRA_TRACK_INDEX, (playlist != null) ? playlist.getCurrentIndex() : 0);
                    intent.putExtra(EXTRA_PLAYER_TYPE, 0);
                    startService(intent);

                    getEventName();
                    getString(com.belnorex.bible.king.james.R.string.Audio178014_activity_title);
                    Analytics.trackEvent(TAG, "Play", "Audio178014");
                }
            } else if (id == com.belnorex.bible.king.james.R.id.pause) {
                if (audioService != null) {
                    final Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (id == com.belnorex.bible.king.james.R.id.stop) {
                if (audioService != null) {
                    final Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (id == com.belnorex.bible.king.james.R.id.prev) {
                // Prev and next go to the service while it plays this playlist. Otherwise they
                // only move the local selection and redraw the list.
                if (isPlayingThisPlaylist()) {
                    Intent i = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(i);
                } else if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, com.belnorex.bible.king.james.R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == com.belnorex.bible.king.james.R.id.next) {
                if (isPlayingThisPlaylist()) {
                    Intent i = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(i);
                } else if (playlist != null) {
                    playlist.next(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, com.belnorex.bible.king.james.R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == com.belnorex.bible.king.james.R.id.indicator_shuffle) {
                // The shuffle indicator toggles between SEQUENTIAL and SHUFFLE, with a toast
                // naming the new mode.
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(com.belnorex.bible.king.james.R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(com.belnorex.bible.king.james.R.string.audio_shuffle_is_off));
                }
            } else if (id == com.belnorex.bible.king.james.R.id.indicator_repeat) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                // The repeat indicator cycles OFF, then ONE_TRACK, then ALL_TRACKS, then back to
                // OFF, with a toast at each step.
                switch (repeatMode) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(com.belnorex.bible.king.james.R.string.repeating_current_song));
                        break;

                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(com.belnorex.bible.king.james.R.string.repeating_all_songs));
                        break;

                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(com.belnorex.bible.king.james.R.string.repeat_is_off));
                        break;

                    default:
                        break;
                }
            }
        }
    }

    /**
     * Codes 1 to 3 match ensureStoragePermission. Only a granted first result sets the sound.
     * Pending state is cleared afterwards in every case, including other request codes.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        switch (requestCode) {
            case 1:
            {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
            }
            break;

            case 2:
            {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
            }
            break;

            case 3:
            {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
            }
            break;

            default:
            {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            }
            break;
        }

        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        switch (requestCode) {
            case 50:
            {
                // Back from the write-settings screen, the storage step continues with the stored
                // code and index if the permission was granted. If not, the request is dropped.
                if (canWriteSettings()) {
                    if (pendingRequestCode != -1 && pendingTrackIndex != -1) {
                        ensureStoragePermission(pendingRequestCode, pendingTrackIndex);
                    }
                } else {
                    pendingRequestCode = -1;
                    pendingTrackIndex = -1;
                }
            }
            break;
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onRestoreInstanceState(Bundle b)
    {
        super.onRestoreInstanceState(b);
    }

    @Override
    protected void onUserLeaveHint()
    {
    }

    @Override
    public final void onItemClick(int index)
    {
        // Negative indices from the adapter are ignored, so playTrack never sees them.
        if (index < 0) {
            return;
        }

        playTrack(index);

        getEventName();
        getString(com.belnorex.bible.king.james.R.string.Audio178014_activity_title);
        Analytics.trackEvent(TAG, "Play", "Audio178014");
    }

    /**
     * Builds "title (artist, album, year)" from whichever parts are non-empty. For example,
     * "Track" with artist "Reader" and album "Book" gives "Track (Reader, Book)". A remote item
     * gets its uri appended after a space. With no title, only the uri is used.
     */
    private String buildTrackLabel(AudioItem item)
    {
        String shareMsg = "";

        if (item != null) {
            String audioTitle = item.title;
            if (audioTitle != null && audioTitle.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                final boolean hasArtist = (artist != null && artist.length() > 0);
                final boolean hasAlbum = (album != null && album.length() > 0);
                final boolean hasYear = (year != null && year.length() > 0);
                shareMsg = audioTitle;
                if (hasArtist || hasAlbum || hasYear) {
                    shareMsg += " (";
                    if (hasArtist) {
                        shareMsg += artist;

                        if (hasAlbum) {
                            shareMsg += ", " + album;
                        }

                        if (hasYear) {
                            shareMsg += ", " + year;
                        }
                    } else if (hasAlbum) {
                        shareMsg += album;

                        if (hasYear) {
                            shareMsg += ", " + year;
                        }
                    } else if (hasYear) {
                        shareMsg += year;
                    }
                    shareMsg += ")";
                }

                if (item.isRemote()) {
                    if (shareMsg.length() > 0) {
                        shareMsg += " ";
                    }

                    shareMsg += item.uri;
                }
            } else {
                String audioURI = item.uri;
                if (audioURI != null && audioURI.length() > 0) {
                    shareMsg = item.uri;
                }
            }
        }

        // The result is always wrapped in the listening_to string, even when the label is empty.
        return getString(com.belnorex.bible.king.james.R.string.listening_to, shareMsg);
    }
}
