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

public class Audio177933 extends AndromoActivity implements View.OnClickListener, AudioListAdapter.ContextMenuListener, AudioListAdapter.ItemClickListener {
    private static boolean sFirstLaunch = true;
    /**
     * Static, so every instance of this activity shares one helper; checkAccess asks it whether
     * the activity is enabled, passing "none".
     */
    private static AndromoActivity.ActivityHelper sAdHelper = new AndromoActivity.ActivityHelper();
    private int mBackgroundColor;
    /**
     * Set in onServiceConnected and cleared in onServiceDisconnected or onStop; together with
     * mBindingPending it keeps onStart and playTrack from calling bindService a second time.
     */
    private boolean mServiceBound = false;
    /**
     * True from the moment bindService is called until onStop, so onStop also unbinds a connection
     * that was asked for but has not connected yet.
     */
    private boolean mBindingPending = false;
    private LocalBroadcastManager mBroadcastManager;
    /**
     * Taken from the binder in onServiceConnected and cleared only in onDestroy, so it can still
     * be set while unbound between onStop and the next onStart; every use checks it for null
     * first.
     */
    private AudioService mAudioService;
    private AudioServiceReceiver mAudioServiceReceiver;
    /**
     * Set when the cache connection comes up; while it is null, the download and delete context
     * actions send intents to AudioCacheService instead of calling it directly.
     */
    private AudioCacheService mAudioCacheService;
    private SetRingtoneReceiver mSetRingtoneReceiver;
    private PlaylistManagerReceiver mPlaylistManagerReceiver;
    /** True if we are bound to AudioCacheService. */
    private boolean mCacheBound;
    /**
     * Together with the three flags below, decides which context menu entries
     * onCreateItemContextMenu adds and whether onContextItemSelected acts on them.
     */
    private boolean mCanSetRingtone = false;
    private boolean mCanSetNotificationSound = false;
    private boolean mCanSetAlarmSound = false;
    private boolean mCanShare = true;
    private boolean mShowShareAction = true;
    /**
     * Blink phase: the blink runnable writes the current value to the time view and then flips it.
     */
    private boolean mTitleVisible = false;
    /**
     * Created while the activity is built on the main thread, so the runnables that showTrackInfo
     * and onPrepareDialog post to it run on the UI thread.
     */
    private final Handler mHandler = new Handler();
    /**
     * Started by the cache connection and cancelled in onStop, so it is held here to be cancelled.
     */
    private CacheSyncTask mCacheTask;
    private TrackInfoLoader mTimerTask;
    private SeekBar mSeekBar;
    private TextView mCurrentTimeView;
    private TextView mTotalTimeView;
    private TextView mTrackTitleView;
    private ImageButton mPlayButton;
    private ImageButton mPauseButton;
    /**
     * Tint for buttons, times and active indicators until applyColorTheme works out a value from
     * the theme or from applyColors.
     */
    private int mAccentColor = 0xDFFFFFFF;
    /**
     * Tint for inactive shuffle and repeat indicators; applyColorTheme sets it to the accent or to
     * the theme's secondary text color.
     */
    private int mIndicatorColor = 0xDFFFFFFF;
    private PlayerType mPlayerType = PlayerType.STREAM;
    /**
     * Passed to AdGate.getTitle when a share has no track text to build a fallback message from.
     */
    int mLastSelectedIndex = -1;
    /**
     * Ringtone request in progress as a type code: 1 ringtone, 2 notification, 3 alarm, -1 none;
     * the same code is reused as the permission request code.
     */
    private int mPendingRingtoneType = -1;
    /**
     * Playlist index of the track waiting to become a ringtone, or -1; it is read back in
     * onRequestPermissionsResult after the system permission dialog returns.
     */
    private int mPendingItemIndex = -1;
    /** Currently displayed track title */
    private String mTrackName;
    private Toast mToast = null;
    /** Blinks the current time while playback is paused */
    private BlinkTimer mBlinkController = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            // The first tick hides the time, because mTitleVisible starts false, and flips the
            // flag, so the next tick shows it again; ticks keep alternating until stopBlinking
            // makes the view visible.
            if (mCurrentTimeView != null) {
                mCurrentTimeView.setVisibility(mTitleVisible ? View.VISIBLE : View.INVISIBLE);
                mTitleVisible = !mTitleVisible;
            }
        }
    });
    /**
     * Polls the service once a second while it plays; it reposts itself only if isPlaying is still
     * true, so a pause or stop ends the loop after one final update.
     */
    private Runnable mProgressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (mAudioService == null || mSeekBar == null) {
                return;
            }
            int position = mAudioService.getPosition();
            // The service reports -1 when it has no position; the bar then gets -1 as progress and
            // the label falls back to "0:00".
            if (position != -1) {
                mSeekBar.setProgress(position);
                setCurrentTimeText(TimeFormatter.format(position));
            }
            else {
                mSeekBar.setProgress(position);
                setCurrentTimeText("0:00");
            }
            if (mAudioService.isPlaying()) {
                mSeekBar.postDelayed(mProgressUpdater, 1000);
            }
        }
    };
    /**
     * Named preferences file for the shuffle and repeat modes, kept apart from the activity's own
     * getPreferences file that holds the scroll position and player state.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.belnorex.bible.king.james.AudioActivity", MODE_PRIVATE);
    }
    protected RecyclerView mRecyclerView;
    protected LinearLayoutManager mLayoutManager;
    /**
     * Screen rotation captured once in onCreate.
     */
    private int mDisplayRotation = -1;
    /**
     * Track index from the launch intent's "AutoPlayTrack" extra, or -1; populateList or
     * onServiceConnected uses it once and then resets it to -1.
     */
    private int mAutoPlayTrack = -1;
    /**
     * When set, the first track is played once both playlist and service are present; onCreate
     * clears it, and each consumer clears it after use.
     */
    private boolean mPlayFirstTrack;
    private boolean mRetainingInstance;
    private MenuItem mRefreshMenuItem;
    /**
     * Records a refresh animation asked for before the options menu existed; onCreateOptionsMenu
     * replays it once it finds the refresh item, and it is saved across recreation.
     */
    private boolean mStartProgressWhenReady;
    /**
     * Keeps the refresh item in the options menu; it is set only when the playlist is expandable.
     */
    private boolean mNeedRefreshAction;
    private Playlist mPlaylist;
    /**
     * Whether the playlist comes through the playlist manager, which controls saving in onStop and
     * reloading in onRestart; it is saved across recreation.
     */
    private boolean mPlaylistExpandable;
    /** URL whose HTML was last found to be bad */
    volatile String mLastBadHtml;

    @Override
    public final String[] getActivityClasses() {
        // Class names for this activity type, from a string-array resource.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected final String getActivityType() {
        return "Audio";
    }

    @Override
    protected final String getActivityTitle() {
        return getString(R.string.Audio177933_activity_title);
    }

    @Override
    protected final boolean checkAccess() {
        // Asks the shared helper whether this screen may be used, with the key "none".
        return sAdHelper.isEnabled(this, "none");
    }

    @Override
    protected final void setContentLayout() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Before onCreateOptionsMenu has found the refresh item, nothing can be animated yet, so the
     * request is kept in mStartProgressWhenReady and replayed when the menu is built.
     */
    private void startRefreshAnimation() {
        if (mRefreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(mRefreshMenuItem);
            mStartProgressWhenReady = false;
        }
        else {
            mStartProgressWhenReady = true;
        }
    }

    /**
     * Clears the deferred flag even when there is no menu item, so a request made before the menu
     * existed does not start the animation after the work has already finished.
     */
    private void stopRefreshAnimation() {
        if (mRefreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(mRefreshMenuItem);
        }
        mStartProgressWhenReady = false;
    }

    /** Sets up player for currently playing/paused song */
    private void updatePlayerControls() {
        // Looked up again on each call because onStop clears mSeekBar, and the method gives up
        // quietly when the layout has no seek bar.
        mSeekBar = (SeekBar) findViewById(R.id.seekbar);
        if (mSeekBar == null) {
            return;
        }

        // Player controls
        if (mAudioService != null && isPlayingThisPlaylist()) {
            mSeekBar.setEnabled(true);

            if (mAudioService.hasTrack()) {
                // The seek bar uses the service's duration as its range, so progress and seekTo
                // positions are in the same units as getPosition.
                mSeekBar.setMax(mAudioService.getDuration());

                // Make a note of whatever is playing already
                if (mTrackTitleView == null || mTrackName == null || mTrackName.equals(getString(R.string.no_track))) {
                    setTrackTitle(mAudioService.getNowPlayingText());
                }

                // Update progress bar
                int position = mAudioService.getPosition();
                if (position != -1) {
                    mSeekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                }
                else {
                    mSeekBar.setProgress(0);
                    setCurrentTimeText("0:00");
                }

                int duration = mAudioService.getDuration();
                setTotalTimeText((duration != -1) ? TimeFormatter.format(duration) : "0:00");
                if (mAudioService.isPlaying()) {
                    // Starts the one-second polling loop; mProgressUpdater keeps reposting only
                    // while playback continues.
                    mSeekBar.postDelayed(mProgressUpdater, 1000);
                }
            }
            else {
                // Reset progress bar
                mSeekBar.setProgress(0);
            }

            // Set up again on each call, replacing the earlier listener.
            mSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

                @Override
                public void onStopTrackingTouch(SeekBar bar) { }

                @Override
                public void onStartTrackingTouch(SeekBar bar) { }

                @Override
                public void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
                    // fromUser is false for the setProgress calls made by the updater and the
                    // broadcasts, so only a drag by the user seeks.
                    if (fromUser && mAudioService != null) {
                        // If the service plays a different playlist, a drag only changes the time
                        // label and does not seek that other playback.
                        if (isPlayingThisPlaylist()) {
                            mAudioService.seekTo(progress);
                        }
                        setCurrentTimeText(TimeFormatter.format(progress));
                    }
                }
            });

            setPlayPauseVisible(mAudioService.isPlaying());
        }
        else {
            mSeekBar.setEnabled(false);
            mSeekBar.setProgress(0);
            setPlayPauseVisible(false);
            setCurrentTimeText("0:00");
            setTotalTimeText("0:00");
            setTrackTitle(getString(R.string.no_track));
            stopBlinking();

            // Repaints the rows so the playing or paused marks drawn by the adapter drop away when
            // this playlist is not the one playing.
            final RecyclerView.Adapter adapter = mRecyclerView.getAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }
    }

    private void setCurrentTimeText(final String timeStr) {
        // Looked up lazily and cached; onStop clears only the seek bar and title view, so this
        // reference lives as long as the activity.
        if (mCurrentTimeView == null) {
            mCurrentTimeView = (TextView) findViewById(R.id.time_current);
        }

        if (mCurrentTimeView != null) {
            mCurrentTimeView.setText(timeStr);
        }
    }

    private void setTotalTimeText(final String timeStr) {
        if (mTotalTimeView == null) {
            mTotalTimeView = (TextView) findViewById(R.id.time_total);
        }

        if (mTotalTimeView != null) {
            mTotalTimeView.setText(timeStr);
        }
    }

    private void setTrackTitle(final String title) {
        // Stored even when the view is missing, because onSaveInstanceState saves mTrackName as
        // "StatusText" and onCreate puts it back.
        mTrackName = title;

        if (mTrackTitleView == null) {
            mTrackTitleView = (TextView) findViewById(R.id.track_title);
        }

        if (mTrackTitleView != null) {
            mTrackTitleView.setText(title);
        }
    }

    private void showToast(final String text) {
        // Null or empty text shows nothing; one Toast instance is reused and only its text changes
        // between calls.
        if (text != null && text.length() > 0) {
            if (mToast == null) {
                mToast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (mToast != null) {
                mToast.setText(text);
                mToast.show();
            }
        }
    }

    private void setPlayPauseVisible(final boolean playing) {
        // The pause button shows only while playing and while the service holds this playlist;
        // exactly one of the two buttons is visible afterwards. For example, if another playlist
        // is playing, play is shown here.
        final boolean showPause = playing && isPlayingThisPlaylist();

        if (mPlayButton == null) {
            mPlayButton = (ImageButton) findViewById(R.id.play);
        }
        if (mPlayButton != null) {
            mPlayButton.setVisibility(showPause ? View.GONE : View.VISIBLE);
        }

        if (mPauseButton == null) {
            mPauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (mPauseButton != null) {
            mPauseButton.setVisibility(showPause ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Marks the track as current, hands the whole playlist to the service and starts it with the
     * index; nothing happens unless the adapter has an item at that index and a service reference
     * exists.
     */
    private void playTrack(final int index) {
        if (mPlaylist != null) {
            mPlaylist.setCurrentIndex(index);
        }

        final AudioListAdapter adapter = (AudioListAdapter) mRecyclerView.getAdapter();
        final AudioItem audioItem = (adapter != null ? (AudioItem) adapter.getItem(index) : null);

        if (audioItem != null) {
            // Start playing
            if (mAudioService != null) {
                mAudioService.setPlaylist(mPlaylist);
                mAudioService.startIndex = 0;
                mAudioService.setAutoResume(false);

                // startService with the service's own play action, in addition to binding, keeps
                // playback running after onStop unbinds.
                Intent intent = new Intent(mAudioService.getPlayAction(), null, this, mAudioService.getClass());
                intent.putExtra("com.belnorex.bible.king.james.extra.TRACK_INDEX", index);
                startService(intent);

                // Be sure to refresh Now Playing
                mTrackTitleView = null;

                // Bind to the service
                if (!mServiceBound) {
                    mBindingPending = true;
                    bindService(intent, mAudioConnection, Context.BIND_AUTO_CREATE);
                }
                else {
                    updatePlayerControls();
                }
            }
        }
    }

    private void startBlinking()
    {
        if (mBlinkController != null) {
            mBlinkController.start();
        }
    }

    private void stopBlinking()
    {
        // Blinking stops only when the time view exists, and the view is then made visible, so a
        // tick that left the time hidden does not leave it hidden.
        if ((mBlinkController != null) && (mCurrentTimeView != null)) {
            mBlinkController.stop();
            mCurrentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Builds "title (artist, album, year)" from whichever parts are non-empty, adds the URI for
     * remote items, uses the URI alone when there is no title, and wraps the result in the
     * listening_to string. For example, title T, artist A and year Y give "T (A, Y)".
     */
    private String getNowPlayingText(final AudioItem audioItem) {
        String nowPlaying = "";
        if (audioItem != null) {
            final String title = audioItem.title;
            if (title != null && title.length() > 0) {
                String subTitle = "";
                final String artist = audioItem.artist;
                final String album = audioItem.album;
                final String year = audioItem.year;
                final boolean hasArtist = (artist != null && artist.length() > 0);
                final boolean hasAlbum = (album != null && album.length() > 0);
                final boolean hasYear = (year != null && year.length() > 0);
                if (hasArtist || hasAlbum || hasYear) {
                    // The bracket is opened only when at least one of artist, album or year is
                    // present, so a bare title has no empty "()".
                    subTitle = " (";        // Separate subtitle info from track title
                    if (hasArtist) {
                        subTitle += artist;
                        if (hasAlbum) {
                            subTitle += ", " + album;
                        }
                        if (hasYear) {
                            subTitle += ", " + year;
                        }
                    }
                    else if (hasAlbum) {
                        subTitle += album;
                        if (hasYear) {
                            subTitle += ", " + year;
                        }
                    }
                    else if (hasYear) {
                        subTitle += year;
                    }
                    subTitle += ")";
                }

                nowPlaying = title + subTitle;
                if (audioItem.isRemote()) {
                    if (nowPlaying.length() > 0) {
                        nowPlaying += " ";  // Separate title from URL
                    }
                    nowPlaying += audioItem.uri;
                }
            }
            else {
                final String url = audioItem.uri;
                if (url != null && url.length() > 0) {
                    nowPlaying = audioItem.uri;
                }
            }
        }

        nowPlaying = getString(R.string.listening_to, nowPlaying);

        return nowPlaying;
    }

    /**
     * The intent carries only the file name; the playlist itself goes through the manager's static
     * slot, which is filled before the service is started so the service finds it there.
     */
    private void savePlaylist() {
        final Intent intent =
                new Intent("com.belnorex.bible.king.james.Audio177933.PlaylistManager.action.SAVE", null, this, Audio177933_PlaylistManager.class);
        // The same file name is used for load, save, expand and the reload intent given to
        // AudioService, so all of them share one stored playlist.
        intent.putExtra("com.belnorex.bible.king.james.PlaylistManager.extra.FILENAME", FILENAME);
        Audio177933_PlaylistManager.setCurrentPlaylist(mPlaylist);
        startService(intent);
    }

    /**
     * Stored playlist file shared by every playlist-manager request from this activity.
     */
    private static final String FILENAME = "Audio177933_playlist.json";

    /** Maximum age of a saved playlist (one day) */
    private static final long CACHE_VALID_TIME = 86400000L;

    /**
     * The manager answers asynchronously with PLAYLIST_LOADED or PLAYLIST_NOT_LOADED; the age
     * limit is passed through unchanged as the MAX_AGE_MILLISECS extra.
     */
    private void loadPlaylist(final long maxAgeMillisecs) {
        final Intent intent =
                new Intent("com.belnorex.bible.king.james.Audio177933.PlaylistManager.action.LOAD", null, this, Audio177933_PlaylistManager.class);
        intent.putExtra("com.belnorex.bible.king.james.PlaylistManager.extra.FILENAME", FILENAME);
        intent.putExtra("com.belnorex.bible.king.james.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillisecs);
        startService(intent);
    }

    /** ServiceConnection for AudioService */
    private ServiceConnection mAudioConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder serviceBinder) {
            // Get service
            mAudioService = (AudioService) ((ServiceBinder) serviceBinder).serviceRef.get();
            // Marking the connection bound lets playTrack refresh controls directly instead of
            // binding again.
            mServiceBound = true;
            updatePlayerControls();

            if (mAudioService != null) {
                // Restarts the paused-time blink, which onStop stopped, when the service is paused
                // on this playlist.
                if (isPlayingThisPlaylist() && mAudioService.getState() == AudioService.PlaybackState.Paused) {
                    startBlinking();
                }
            }

            if (mPlaylist != null && mAudioService != null) {
                // Does the service have the same playlist?
                final Playlist servicePlaylist = mAudioService.getPlaylist();
                // A service with no playlist or an empty one gets this activity's playlist,
                // starting at index 0 with auto-resume off.
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    // It doesn't -- update service
                    mAudioService.setPlaylist(mPlaylist);
                    mAudioService.startIndex = 0;
                    mAudioService.setAutoResume(false);
                }
                else if (mPlaylist.isSamePlaylist(servicePlaylist)) {
                    // It has the same ID -- update ours with theirs
                    mPlaylist = servicePlaylist;
                    mAudioService.startIndex = 0;
                    mAudioService.setAutoResume(false);

                    final AudioListAdapter adapter = (AudioListAdapter) mRecyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(servicePlaylist);
                    }
                }

                // An autoplay request waiting for the service is served here; because
                // mServiceBound is now true, playTrack refreshes controls instead of binding
                // again.
                if (mAutoPlayTrack >= 0) {
                    playTrack(mAutoPlayTrack);
                    mAutoPlayTrack = -1;
                    mPlayFirstTrack = false;
                }
                else if (mPlayFirstTrack) {
                    // Start from beginning
                    playTrack(0);
                    mPlayFirstTrack = false;
                }
            }

            // Indicators are refreshed once the service is connected, since the modes can fall
            // back to the service's values.
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            // Only the flag is cleared; mAudioService keeps its reference until onDestroy.
            mServiceBound = false;
        }

    };

    /** True while the track info dialog is shown */
    boolean mShowingTrackInfo;
    /** Contents of the track info dialog */
    private View mTrackInfoView;
    /**
     * Scroll offset of the info dialog, saved in onSaveInstanceState and applied in
     * onPrepareDialog so a recreated dialog opens where the user left it.
     */
    int mTrackInfoScrollY;
    /**
     * The track-info strings below are filled by showTrackInfo, saved across recreation, and read
     * by onPrepareDialog, which hides each section whose string is null or empty.
     */
    String mTrackInfoTitle;
    String mTrackInfoAlbum;
    String mTrackInfoArtist;
    String mTrackInfoYear;
    String mTrackInfoShoutcast;
    String mTrackInfoDescription;
    /** AudioItem whose track info is currently being loaded. */
    AudioItem mPendingTrackItem;
    /** AsyncTask to load track info */
    TrackInfoTask mTrackInfoTask;

    /**
     * Clears the running task and pending item at once, then does all dialog work through mHandler
     * so it runs on the main thread even when called from a loader callback.
     */
    void showTrackInfo(final AudioItem audioItem, final TrackMetadata2 trackInfo) {
        mTrackInfoTask = null;
        mPendingTrackItem = null;

        if (mHandler != null) {
            mHandler.post(new Runnable() {
                @Override
                public final void run() {

                    // The progress dialog is removed, not just dismissed, so the next showDialog
                    // builds it again and onPrepareDialog starts a new lookup.
                    removeDialog(DIALOG_GETTING_TRACK_INFO);

                    String statusText = "";
                    final String newLine = System.getProperty("line.separator");
                    // Without stream figures only the item title is used and statusText stays
                    // empty, which hides the stream section in the dialog.
                    if (trackInfo == null || trackInfo == TrackMetadata2.empty()) {
                        mTrackInfoTitle = audioItem.title;
                    }
                    else {
                        // When a song title came back it goes under the item title after a blank
                        // line; otherwise the item title alone is used.
                        mTrackInfoTitle = (trackInfo.getSongTitle().length() > 0) ?
                                audioItem.title + newLine + newLine + trackInfo.getSongTitle() :
                                audioItem.title;

                        // Status 0 gives the offline text and any other value the online text,
                        // followed by four lines of listener counts and bitrate.
                        statusText = getString((trackInfo.status == 0) ? R.string.metadata_status_offline : R.string.metadata_status_online) + newLine;
                        statusText += getString(R.string.metadata_current_listeners, trackInfo.currentListeners, trackInfo.uniqueListeners) + newLine;
                        statusText += getString(R.string.metadata_peak_listeners, trackInfo.peakListeners) + newLine;
                        statusText += getString(R.string.metadata_max_listeners, trackInfo.maxListeners) + newLine;
                        statusText += getString(R.string.metadata_bitrate, trackInfo.bitrate);
                    }

                    mTrackInfoShoutcast = statusText;
                    // Artist, album and year are emptied, so those three sections of the dialog
                    // are always hidden on this path.
                    mTrackInfoArtist = "";
                    mTrackInfoAlbum = "";
                    mTrackInfoYear = "";
                    mTrackInfoDescription = audioItem.description;

                    // Resetting the scroll offset makes new info open at the top.
                    mTrackInfoScrollY = 0;
                    mShowingTrackInfo = true;
                    showDialog(DIALOG_SHOW_TRACK_INFO);

                    // The event label depends on isNewHtml for the item's URI.
                    Analytics.logEvent("Audio", "Show Track Info",
                            (!isNewHtml(audioItem.uri) ? "Invalid 7.html" : "Valid 7.html"));
                }
            });
        }
    }

    /** Returns true if the URL differs from the one whose HTML was last found to be bad. */
    private boolean isNewHtml(final String url) {
        // A null URL counts as not new. For example, with mLastBadHtml "u1", "u2" is new and "u1"
        // is not.
        return url != null && !url.equals(mLastBadHtml);
    }

    /**
     * Shows the figures of a stream, or its title alone where none came.
     */
    static void access$3100(final Audio177933 activity, final AudioItem audioItem, final TrackMetadata2 trackInfo) {
        // Passes straight through, so the pending-state clearing and main-thread posting of
        // showTrackInfo apply on this path too.
        activity.showTrackInfo(audioItem, trackInfo);
    }

    /**
     * Ends the lookup: nothing runs or is pending any more.
     */
    static void access$4900(final Audio177933 activity) {
        activity.mTrackInfoTask = null;
        activity.mPendingTrackItem = null;
    }

    static void access$4700(final Audio177933 activity) {
        // The next info dialog then opens scrolled to the top.
        activity.mTrackInfoScrollY = 0;
    }

    /**
     * The info dialog is built afresh for the new info.
     */
    static void access$5100(final Audio177933 activity) {
        activity.removeDialog(DIALOG_SHOW_TRACK_INFO);
    }

    private boolean isCachedFileAvailable(final String fileName) {
        // True only with a bound cache service, a non-empty file name, and a file present at the
        // path the service gives for that name.
        return mAudioCacheService != null && fileName != null && fileName.length() > 0
                && new File(mAudioCacheService.getFilePath(fileName)).exists();
    }

//============================================================================================
// Ringtones
//============================================================================================

    private void showConfirmDialog(final String message, final DialogInterface.OnClickListener listener,
                                   final DialogInterface.OnCancelListener cancelListener) {
        // Both buttons report to the same listener, which tells them apart by its which argument;
        // a cancel by back or outside touch goes to the cancel listener.
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
    }

    /**
     * Type codes 1 to 3 serve both as the ringtone kind and as the request code, so
     * onRequestPermissionsResult can map the answer back. With storage permission already granted
     * the ringtone is set at once and the pending state cleared.
     */
    private void handleRingtonePermission(final int type, final int index) {
        // Save pending request for when permission is granted
        mPendingRingtoneType = type;
        mPendingItemIndex = index;

        int permCheck = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (permCheck != PackageManager.PERMISSION_GRANTED) {
            // When the system suggests a rationale, the request is made only after the user
            // confirms the explanation; declining or cancelling clears the pending request.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        switch (i) {
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Audio177933.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        mPendingRingtoneType);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                mPendingRingtoneType = -1;
                                mPendingItemIndex = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        mPendingRingtoneType = -1;
                        mPendingItemIndex = -1;
                    }
                });
            }
            else {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, type);
            }
        }
        else {
            // Maps the type code to a RingtoneManager constant. For example, code 2 gives
            // TYPE_NOTIFICATION; codes outside 1 to 3 do nothing.
            switch (type) {
                case 1:
                    setAsRingtone(index, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setAsRingtone(index, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setAsRingtone(index, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }
            mPendingRingtoneType = -1;
            mPendingItemIndex = -1;
        }
    }

    /**
     * Opens the system screen for modifying settings for this package; the answer arrives in
     * onActivityResult under REQUEST_CODE_PERMISSION_WRITE_SETTINGS, which resumes through
     * handleRingtonePermission so storage permission is still checked.
     */
    private void requestWriteSettingsPermission(final int type, final int index) {
        // Save pending request for when permission is granted
        mPendingRingtoneType = type;
        mPendingItemIndex = index;

        showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                switch (i) {
                    case DialogInterface.BUTTON_POSITIVE:
                        final Intent manageIntent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        manageIntent.setData(Uri.parse("package:com.belnorex.bible.king.james"));
                        startActivityForResult(manageIntent, REQUEST_CODE_PERMISSION_WRITE_SETTINGS);
                        break;

                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        mPendingRingtoneType = -1;
                        mPendingItemIndex = -1;
                        break;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialogInterface) {
                mPendingRingtoneType = -1;
                mPendingItemIndex = -1;
            }
        });
    }

    /**
     * Request code that ties the write-settings screen's result back to the pending ringtone
     * request.
     */
    private static final int REQUEST_CODE_PERMISSION_WRITE_SETTINGS = 50;

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            if ("com.belnorex.bible.king.james.SetRingtoneService.RINGTONE_SET".equals(action)) {
            }
            else if ("com.belnorex.bible.king.james.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * Checks in turn that external storage is mounted, that the index gives an item, that it is
     * not a live stream, and that a ringtone is only set on a device with phone service; each
     * failure shows a toast, and success hands the work to SetRingtoneService.
     */
    private void setAsRingtone(final int index, final int type) {
        if (isExternalStorageMounted()) {
            // A null playlist or an invalid index gives null, and the toast then tells which of
            // the two happened.
            final AudioItem item = (mPlaylist != null ? mPlaylist.isValidIndex(index) ? mPlaylist.getItem(index) : null : null);
            if (item == null) {
                if (mPlaylist == null) {
                    Toast.makeText(Audio177933.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
                else {
                    Toast.makeText(Audio177933.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            }
            else {
                // Don't allow live streams to be set as ringtones
                if (item.type.isLiveStream()) {
                    Toast.makeText(Audio177933.this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
                }
                else {
                    // Don't allow non-phones to use ringtones (because they have no ringing)
                    if (!hasPhoneService() && type == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(Audio177933.this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    }
                    else {
                        final Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.belnorex.bible.king.james.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.belnorex.bible.king.james.SetRingtoneService.AUDIO_FOLDER", mPlaylist.folder);
                        intent.putExtra("com.belnorex.bible.king.james.SetRingtoneService.RINGTONE_TYPE", type);
                        startService(intent);
                    }
                }
            }
        }
        else {
            Toast.makeText(Audio177933.this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
        }
    }

//============================================================================================
// Repeat/Shuffle indicators
//============================================================================================

    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
        ImageButton imageView = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (imageView != null) {
            switch (shuffleMode) {
                case SHUFFLE:
                    imageView.setColorFilter(mAccentColor, PorterDuff.Mode.SRC_IN);
                    break;

                case SEQUENTIAL:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    imageView.setColorFilter(mIndicatorColor, PorterDuff.Mode.SRC_IN);
                    break;

                default:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    imageView.setColorFilter(mIndicatorColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * ONE_TRACK switches to the repeat-one drawable; ONE_TRACK and ALL_TRACKS end tinted with the
     * accent, OFF and others with the indicator color.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        ImageView imageView = (ImageView) findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            switch (repeatMode) {
                case OFF:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(mIndicatorColor, PorterDuff.Mode.SRC_IN);
                    break;

                case ONE_TRACK:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    imageView.setColorFilter(mAccentColor, PorterDuff.Mode.SRC_IN);
                    break;

                case ALL_TRACKS:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    imageView.setColorFilter(mAccentColor, PorterDuff.Mode.SRC_IN);
                    break;

                default:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(mIndicatorColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Sets the mode on both the activity's playlist and the service's copy, then updates the
     * indicator and saves the mode name, which getShuffleMode reads back first.
     */
    private void setShuffleMode(final Playlist.ShuffleMode shuffleMode, final String toast) {
        // Set playlist to requested shuffle mode
        if (mPlaylist != null) {
            mPlaylist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                mPlaylist.shuffle();
            }
        }

        // Also change the service's copy
        Playlist servicePlaylist = (mAudioService != null ? mAudioService.getPlaylist() : null);
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
            // The service copy is shuffled only when there is no activity playlist or its order
            // differs from ours, so when both are the same object after adoption it is not
            // shuffled a second time.
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE && (mPlaylist == null || !servicePlaylist.hasSameOrder(mPlaylist))) {
                servicePlaylist.shuffle(); // Service's playlist is different from activity's playlist.
            }
        }

        updateShuffleIndicator(shuffleMode);

        // Save preference
        final SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            final SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(PLAYLIST_MODE_PREF, shuffleMode.name());
                // commit writes synchronously, so a getShuffleMode call right after reads the new
                // value.
                editor.commit();
            }
        }

        if (toast != null && toast.length() > 0) {
            showToast(toast);
        }
    }

    /**
     * Sets the repeat mode on the service and on the activity's playlist separately, then saves it
     * under REPEAT_MODE_PREF.
     */
    private void setRepeatMode(final Playlist.RepeatMode repeatMode, final String toast) {
        if (mAudioService != null) {
            mAudioService.setRepeatMode(repeatMode);
        }
        if (mPlaylist != null) {
            mPlaylist.repeatMode = repeatMode;
        }
        updateRepeatIndicator(repeatMode);

        // Save preference
        final SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            final SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(REPEAT_MODE_PREF, repeatMode.name());
                editor.commit();
            }
        }

        if (toast != null && toast.length() > 0) {
            showToast(toast);
        }
    }

    /**
     * Order of sources: saved preference, then this playlist, then the service, then OFF. Because
     * loadRepeatMode supplies OFF as default, the later sources are only reached when no
     * preferences object is returned.
     */
    private Playlist.RepeatMode getRepeatMode() {

        // Repeat mode from preferences
        Playlist.RepeatMode repeatMode = loadRepeatMode();
        if (repeatMode == null) {
            // Repeat mode from current playlist
            if (mPlaylist != null) {
                repeatMode = mPlaylist.repeatMode;
            }
            else if (mAudioService != null) {
                // Repeat mode from audio service
                repeatMode = mAudioService.getRepeatMode();
            }
            else {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }

        return repeatMode;
    }

    private Playlist.ShuffleMode getShuffleMode() {

        // Shuffle mode from preferences
        Playlist.ShuffleMode shuffleMode = loadShuffleMode();
        if (shuffleMode == null) {
            // Shuffle mode from current playlist
            if (mPlaylist != null) {
                shuffleMode = mPlaylist.shuffleMode;
            }
            else if (mAudioService != null) {
                // Shuffle mode from audio service
                shuffleMode = mAudioService.getShuffleMode();
            }
            else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return shuffleMode;
    }

    /**
     * Stores the enum by name; a saved string that is not a constant name makes valueOf throw
     * IllegalArgumentException.
     */
    private Playlist.RepeatMode loadRepeatMode() {
        Playlist.RepeatMode repeatMode = null;
        final SharedPreferences preferences = getPrefs();
        if (preferences != null) {
            // Get saved value (default: OFF)
            repeatMode = Playlist.RepeatMode.valueOf(preferences.getString(REPEAT_MODE_PREF, Playlist.RepeatMode.OFF.name()));
        }
        return repeatMode;
    }

    /**
     * As with the repeat mode, the default SEQUENTIAL means a non-null result whenever preferences
     * exist, and an unknown saved name makes valueOf throw.
     */
    private Playlist.ShuffleMode loadShuffleMode() {
        Playlist.ShuffleMode shuffleMode = null;
        final SharedPreferences preferences = getPrefs();
        if (preferences != null) {
            // Get saved value (default: SEQUENTIAL)
            shuffleMode = Playlist.ShuffleMode.valueOf(preferences.getString(PLAYLIST_MODE_PREF, Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
        return shuffleMode;
    }

    private void restoreScrollPosition() {
        // Reads the activity-private preferences, not getPrefs; with nothing saved, the list
        // scrolls to position 0.
        SharedPreferences preferences = getPreferences(MODE_PRIVATE);
        if (preferences != null) {
            int restorePosition = preferences.getInt(LIST_INDEX_KEY, 0);
            if (mLayoutManager != null) {
                mLayoutManager.scrollToPosition(restorePosition);
            }
        }
    }

    /**
     * Saves the first fully visible row, or 0 when none is fully visible, together with the
     * playlist's player state and current index when a playlist exists.
     */
    private void saveListState() {
        if (mLayoutManager != null) {
            int position = mLayoutManager.findFirstCompletelyVisibleItemPosition();
            if (position == RecyclerView.NO_POSITION) {
                position = 0;
            }

            SharedPreferences settings = getPreferences(MODE_PRIVATE);
            if (settings != null) {
                SharedPreferences.Editor editor = settings.edit();
                if (editor != null) {
                    editor.putInt(LIST_INDEX_KEY, position);
                    if (mPlaylist != null) {
                        editor.putString(PLAYER_STATE, mPlaylist.playerState.name());
                        editor.putInt(CURRENT_TRACK, mPlaylist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /** Hands the given playlist to the service, keeping the service's current track where possible. */
    private void syncWithServicePlaylist(final Playlist playlist) {
        if (mAudioService != null && playlist != null) {
            final Playlist servicePlaylist = mAudioService.getPlaylist();
            if (servicePlaylist != null) {
                // Runs before any comparison of the two playlists.
                Playlist.prepare();
                // When the service's playlist matches ours nothing is moved; otherwise a different
                // id makes the method return early, leaving the service with its own playlist.
                if (!servicePlaylist.matches(mPlaylist)) {
                    if (!servicePlaylist.isSamePlaylist(playlist)) {
                        return;
                    }
                    // The service's index is trusted only if it points at the item the service is
                    // really playing; otherwise the playing item is searched in the new playlist
                    // by item, then by URI. For example, if an item was inserted before it, the
                    // playing track is found at its new position.
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), mAudioService.getCurrentItem())) {
                        final AudioItem currentItem = mAudioService.getCurrentItem();
                        if (currentItem != null) {
                            index = playlist.indexOf(currentItem);
                            if (index == -1) {
                                index = playlist.indexOfUri(currentItem.uri);
                            }
                        }
                        else {
                            index = -1;
                        }
                    }
                    // An index of -1 leaves the new playlist's current index as it was.
                    if (playlist.isValidIndex(index)) {
                        playlist.setCurrentIndex(index);
                    }
                }
                playlist.playerState = mAudioService.getState();
            }
            // Even when the service had no playlist, it is given this one, starting at index 0.
            mAudioService.setPlaylist(playlist);
            mAudioService.startIndex = 0;
        }
    }

    private boolean isPlayingThisPlaylist() {
        // False when either side is null; gates seeking, the pause button, prev/next through the
        // service, and all service broadcasts.
        return (mAudioService != null &&
                mPlaylist != null && mPlaylist.isSamePlaylist(mAudioService.getPlaylist()));
    }

    /**
     * Background pass that brings each playlist item's cache entry in line with files on disk, the
     * caching settings and the service's playback; activity must be set before execute. It returns
     * whether anything changed so onPostExecute knows to repaint the list.
     */
    final class CacheSyncTask extends AsyncTask {
        Audio177933 activity;

        @Override
        protected final Object doInBackground(final Object[] params) {
            final Playlist playlist = activity.mPlaylist;
            final AudioService audioService = activity.mAudioService;
            boolean modified = false;

            if (playlist != null && activity.mAudioCacheService != null) {
                final boolean cacheAllDownloads = CacheSettings.isCacheEnabled();
                final boolean autoDownload = CacheSettings.isAutoDownloadEnabled();

                // Synchronize playlist with cache state and playing state
                if (audioService != null) {
                    // For another playlist, AudioItem.empty() stands in for the current item, so
                    // no row is treated as playing.
                    final boolean isSamePlaylist = activity.mPlaylist.isSamePlaylist(audioService.getPlaylist());
                    final AudioItem currentItem = (isSamePlaylist ? audioService.getCurrentItem() : AudioItem.empty());
                    final int size = activity.mPlaylist.size();
                    // Checking isCancelled on each step lets onStop's cancel end the loop early.
                    for (int i = 0; i < size && !isCancelled(); ++i) {
                        final AudioItem audioItem = activity.mPlaylist.getItem(i);
                        if (audioItem != null) {
                            final String url = audioItem.uri;
                            final boolean isCurrentItem = audioItem.isSameAs(currentItem);

                            // Items unknown to the cache service skip the cache checks but can
                            // still get their playback state below.
                            if (activity.mAudioCacheService.isAvailable(url)) {
                                final CacheItem cacheItem = activity.mAudioCacheService.getItem(url);
                                if (cacheItem.cached) {
                                    // A cached flag stays only when caching is enabled and the
                                    // file exists; for example, a cached item whose file was
                                    // deleted loses its flag.
                                    if (!(cacheAllDownloads && activity.isCachedFileAvailable(cacheItem.fileName))) {
                                        activity.mAudioCacheService.setItemFlag(url, false);
                                        modified = true;
                                    }
                                }
                                else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (cacheAllDownloads && activity.isCachedFileAvailable(cacheItem.fileName)) {
                                        activity.mAudioCacheService.setItemFlag(url, true);
                                    }
                                    else {
                                        activity.mAudioCacheService.setItemStatus(url, CacheItem.CacheState.NONE);
                                    }
                                    modified = true;
                                }

                                final CacheItem.CacheState cacheState = cacheItem.state;

                                // With auto-download on, queued items are started, except items
                                // that are not downloadable or are live streams.
                                if (autoDownload && cacheState == CacheItem.CacheState.QUEUED) {
                                    // Start queued downloads
                                    if (audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                                        activity.mAudioCacheService.download(audioItem.uri);
                                    }
                                }
                                else if ((cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING)
                                        && (!isSamePlaylist || !isCurrentItem)) {
                                    // Marked as playing but not the service's current item
                                    activity.mAudioCacheService.setItemStatus(url, CacheItem.CacheState.STOPPED);
                                    modified = true;
                                }
                            }

                            // The service's current item gets STREAMING or PLAYING while playing,
                            // and PAUSED while paused; a stopped service leaves its status alone.
                            if (isSamePlaylist && isCurrentItem) {
                                if (audioService.isPlaying()) {
                                    if (audioService.isStreaming()) {
                                        activity.mAudioCacheService.setItemStatus(url, CacheItem.CacheState.STREAMING);
                                    }
                                    else {
                                        activity.mAudioCacheService.setItemStatus(url, CacheItem.CacheState.PLAYING);
                                    }
                                    modified = true;
                                }
                                else if (audioService.isPaused()) {
                                    activity.mAudioCacheService.setItemStatus(url, CacheItem.CacheState.PAUSED);
                                    modified = true;
                                }
                            }
                        }
                    }
                }
                else {
                    final int size = activity.mPlaylist.size();
                    for (int i = 0; i < size && !isCancelled(); ++i) {
                        final AudioItem audioItem = activity.mPlaylist.getItem(i);
                        if (audioItem != null) {
                            final String url = audioItem.uri;

                            if (activity.mAudioCacheService.isAvailable(url)) {
                                final CacheItem cacheItem = activity.mAudioCacheService.getItem(url);
                                if (cacheItem.cached) {
                                    if (cacheAllDownloads && activity.isCachedFileAvailable(cacheItem.fileName)) {
                                        continue;
                                    }
                                    activity.mAudioCacheService.setItemFlag(url, false);
                                }
                                else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (cacheAllDownloads && activity.isCachedFileAvailable(cacheItem.fileName)) {
                                        activity.mAudioCacheService.setItemFlag(url, true);
                                    }
                                    else {
                                        activity.mAudioCacheService.setItemStatus(url, CacheItem.CacheState.NONE);
                                    }
                                }
                                modified = true;
                            }
                        }
                    }
                }
            }
            else if (activity.mPlaylist != null) {
                final AudioCacheService cacheService = activity.mAudioCacheService;
            }

            return modified;
        }

        @Override
        protected final void onCancelled() {}

        @Override
        protected final void onPostExecute(final Object result) {
            // If playlist has new cache info, refresh UI
            final Boolean modified = (Boolean) (result);
            // Repaints only if the pass changed something and was not cancelled.
            if (!isCancelled() && modified && activity.mRecyclerView != null) {
                final RecyclerView.Adapter adapter = activity.mRecyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Returns human-readable name for ringtone type.
     *
     * @param type ringtone type.
     * @return name.
     */
    private String getRingtoneTypeName(final int type) {
        String name = "";
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                name = getString(R.string.ringtone);
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                name = getString(R.string.notification_sound);
                break;
            case RingtoneManager.TYPE_ALARM:
                name = getString(R.string.alarm_sound);
                break;
            default:
                // Only RingtoneManager constants are accepted; the codes 1 to 3 must be mapped
                // first, or this throws IllegalArgumentException.
                throw new IllegalArgumentException("Invalid type: " + String.valueOf(type));
        }
        return name;
    }

    /**
     * Gives "audio_event".
     */
    private static String getEventName() {
        // Build the event action string
        return "Audio".toLowerCase() + "_event";
    }

    // Saved list state keys
    private static final String CURRENT_TRACK = "currentTrack";
    private static final String PLAYER_STATE = "playerState";
    private static final String LIST_INDEX_KEY = "listIndex";

    /**
     * The manager fills the playlist from the four resource arrays, saves it to FILENAME
     * afterwards, and broadcasts PLAYLIST_EXPANDED, which stops the refresh animation started
     * here.
     */
    private void expandPlaylist() {
        final Intent intent = new Intent("com.belnorex.bible.king.james.Audio177933.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio177933_PlaylistManager.class);

        // Cache the playlist so the service can access it
        Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
        // The same id onCreate gives a directly built playlist, so both kinds of playlist carry
        // this activity's id.
        playlistExpander.id = "Audio177933/playlist_83";
        playlistExpander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        playlistExpander.shuffleMode = getShuffleMode();
        playlistExpander.repeatMode = getRepeatMode();
        playlistExpander.ownerClass = this.getClass().getName();
        Audio177933_PlaylistManager.setCurrentPlaylist(playlistExpander.build());

        intent.putExtra("com.belnorex.bible.king.james.PlaylistManager.extra.FILES_RES_ID", R.array.Audio177933_track_files);
        intent.putExtra("com.belnorex.bible.king.james.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio177933_track_titles);
        intent.putExtra("com.belnorex.bible.king.james.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio177933_track_descriptions);
        intent.putExtra("com.belnorex.bible.king.james.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio177933_track_types);
        intent.putExtra("com.belnorex.bible.king.james.PlaylistManager.extra.FILENAME", FILENAME);
        intent.putExtra("com.belnorex.bible.king.james.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);

        // Start Refresh button animation
        startRefreshAnimation();
    }

    /**
     * Creates the adapter on the first call and then only swaps its playlist, then restores the
     * saved scroll position and serves any pending autoplay.
     */
    private void populateList() {
        if (mRecyclerView == null) {
            return;
        }

        if (mRecyclerView.getAdapter() == null) {
            mRecyclerView.setAdapter(new AudioListAdapter(this, this, this, mPlaylist, R.layout.audio_list_row_audio177933));
        }
        else {
            final AudioListAdapter adapter = (AudioListAdapter) mRecyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(mPlaylist);
            }
        }
        restoreScrollPosition();

        // Autoplay (if requested)
        if (mPlaylist != null && mAudioService != null) {
            if (mAutoPlayTrack >= 0) {
                boolean samePlaylist = mPlaylist.isSamePlaylist(mAudioService.getPlaylist());
                // Autoplay starts only when the service is stopped, or paused on another playlist,
                // so a paused track of this list is not restarted; the request is cleared either
                // way.
                if (mAudioService.isStopped() || (mAudioService.isPaused() && !samePlaylist)) {
                    playTrack(mAutoPlayTrack);
                }
                mAutoPlayTrack = -1;
            }
            else if (mPlayFirstTrack) {
                boolean samePlaylist = mPlaylist.isSamePlaylist(mAudioService.getPlaylist());
                if (mAudioService.isStopped() || (mAudioService.isPaused() && !samePlaylist)) {
                    playTrack(0);
                }
            }
            else {
                // Without an autoplay request there is nothing to clear, so the method returns
                // here.
                return;
            }
            mPlayFirstTrack = false;
        }
    }

    /** Key for shuffle mode preference */
    private static final String PLAYLIST_MODE_PREF = "PLAYLIST_MODE";
    /** Key for repeat mode preference */
    private static final String REPEAT_MODE_PREF = "REPEAT_MODE";

    @Override
    protected final void applyColors(final int backgroundColor, final int accentColor) {
        // -1 means keep the current background; otherwise the color is kept and applied to the
        // player bar.
        if (backgroundColor != -1) {
            mBackgroundColor = backgroundColor;
            final LinearLayout musicControlsView = (LinearLayout) findViewById(R.id.music_controls);
            if (musicControlsView != null) {
                musicControlsView.setBackgroundColor(mBackgroundColor);
            }
        }

        applyColorTheme(accentColor);
    }

    private void applyColorTheme(final int accentColor) {
        // -1 takes the accent from the toolbar theme's text color; if that theme cannot be
        // resolved, the earlier accent stays.
        if (accentColor == -1) {
            final int menuTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (menuTheme != 0) {
                mAccentColor = ThemeUtils.getTextColor(ThemeUtils.wrapTheme(this, menuTheme));
            }
        }
        else {
            mAccentColor = accentColor;
        }
        // The indicator color starts as the accent and becomes the theme's secondary text color
        // when the toolbar theme resolves, with the accent passed in as fallback.
        mIndicatorColor = mAccentColor;
        final int menuTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (menuTheme != 0) {
            mIndicatorColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.wrapTheme(this, menuTheme), mAccentColor);
        }

        final ImageView playView = (ImageView) findViewById(R.id.play);
        if (playView != null) {
            playView.setColorFilter(mAccentColor, PorterDuff.Mode.SRC_IN);
        }
        final ImageView pauseView = (ImageView) findViewById(R.id.pause);
        if (pauseView != null) {
            pauseView.setColorFilter(mAccentColor, PorterDuff.Mode.SRC_IN);
        }
        final TextView titleView = (TextView) findViewById(R.id.track_title);
        if (titleView != null) {
            titleView.setTextColor(mAccentColor);
        }
        final TextView currentTimeView = (TextView) findViewById(R.id.time_current);
        if (currentTimeView != null) {
            currentTimeView.setTextColor(mAccentColor);
        }
        final ImageView prevView = (ImageView) findViewById(R.id.prev);
        if (prevView != null) {
            prevView.setColorFilter(mAccentColor, PorterDuff.Mode.SRC_IN);
        }
        final ImageView nextView = (ImageView) findViewById(R.id.next);
        if (nextView != null) {
            nextView.setColorFilter(mAccentColor, PorterDuff.Mode.SRC_IN);
        }
        final ImageView shuffleView = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffleView != null) {
            shuffleView.setColorFilter(mIndicatorColor, PorterDuff.Mode.SRC_IN);
        }
        final ImageView repeatView = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatView != null) {
            repeatView.setColorFilter(mIndicatorColor, PorterDuff.Mode.SRC_IN);
        }
        final TextView totalTimeView = (TextView) findViewById(R.id.time_total);
        if (totalTimeView != null) {
            totalTimeView.setTextColor(mAccentColor);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The player bar below is inflated from a ViewStub, so its buttons can only be found after
        // inflate has run.
        super.onCreate(savedInstanceState);
        mBroadcastManager = LocalBroadcastManager.getInstance(this);
        setActivityTitle(R.string.Audio177933_activity_title);

        // Inflate the music controls
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            // NO_ID keeps the inflated root's own id instead of giving it the stub's id.
            stub.setInflatedId(View.NO_ID);
            // The stub is hidden when nothing was inflated.
            if (stub.inflate() == null) {
                stub.setVisibility(View.GONE);
            }
        }

        if (mPlayButton == null) {
            mPlayButton = (ImageButton) findViewById(R.id.play);
        }
        if (mPlayButton != null) {
            mPlayButton.setOnClickListener(this);
        }
        if (mPauseButton == null) {
            mPauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (mPauseButton != null) {
            mPauseButton.setOnClickListener(this);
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

        // The layout must contain the recycler; the code below uses it without a null check.
        mRecyclerView = (RecyclerView) findViewById(R.id.recycler);
        mRecyclerView.setHasFixedSize(true);
        mLayoutManager = new LinearLayoutManager(this);
        mRecyclerView.setLayoutManager(mLayoutManager);

        boolean trackInfoPending;
        // On recreation, the info-dialog state, saved status text, refresh flags and expandable
        // flag come back; a saved pending item means a lookup was under way, so it counts as
        // pending too.
        if (savedInstanceState != null) {
            trackInfoPending = savedInstanceState.getBoolean("ShowingTrackInfo");
            mShowingTrackInfo = trackInfoPending;
            mLastBadHtml = savedInstanceState.getString("LastBad7Html");
            mPendingTrackItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (mPendingTrackItem != null) {
                trackInfoPending = true;
            }
            mTrackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            mTrackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            mTrackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            mTrackInfoYear = savedInstanceState.getString("TrackInfoYear");
            mTrackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            mTrackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            mTrackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            mTrackName = savedInstanceState.getString("StatusText");
            if (mTrackName != null) {
                setTrackTitle(mTrackName);
            }
            mStartProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            mNeedRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            mPlaylistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        else {
            trackInfoPending = false;
        }

        Intent intent = getIntent();
        // Autoplay is read only on a fresh start, so rotating the screen does not play the track
        // again.
        if (intent != null && savedInstanceState == null) {
            mAutoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        mPlayFirstTrack = false;

        // A load or expand already running in the manager is left alone; its broadcast reaches the
        // receiver registered in onStart.
        if (!Audio177933_PlaylistManager.isLoadingOrExpanding(this)) {
            mPlaylistExpandable = Playlist.isExpandable(this, R.array.Audio177933_track_types, R.array.Audio177933_track_files);
            if (mPlaylistExpandable) {
                mNeedRefreshAction = true;
                // The stored playlist is accepted up to one day old, or with 0 while the info
                // dialog is showing or pending.
                loadPlaylist(!mShowingTrackInfo && !trackInfoPending ? CACHE_VALID_TIME : 0L);
            }
            else {
                // A playlist that cannot be expanded is built here from the four resource arrays
                // with saved modes and shown at once, without any broadcast.
                Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
                playlistExpander.id = "Audio177933/playlist_83";
                final Playlist.PlaylistExpander resourceExpander = playlistExpander.addTracks(this,
                        R.array.Audio177933_track_files,
                        R.array.Audio177933_track_titles,
                        R.array.Audio177933_track_descriptions,
                        R.array.Audio177933_track_types);
                resourceExpander.expandMode = Playlist.ExpandMode.AUTOMATIC;
                resourceExpander.shuffleMode = getShuffleMode();
                resourceExpander.repeatMode = getRepeatMode();
                resourceExpander.ownerClass = getClass().getName();
                mPlaylist = resourceExpander.build();
                populateList();
            }
        }
        else {
            // Only a fresh instance works out the expandable flags here; a recreated one keeps the
            // values it restored.
            if (savedInstanceState == null) {
                mNeedRefreshAction = mPlaylistExpandable = Playlist.isExpandable(this, R.array.Audio177933_track_types, R.array.Audio177933_track_files);
            }
            if (Audio177933_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }

        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            mDisplayRotation = display.getRotation();
        }

        // -1 makes the colors come from the toolbar theme.
        applyColorTheme(-1);
    }

    @Override
    public void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        // Only the write-settings code is handled here; super receives every result.
        switch (requestCode) {
            case REQUEST_CODE_PERMISSION_WRITE_SETTINGS: {
                // If granted, a pending request resumes through handleRingtonePermission, which
                // still checks storage permission; if refused, the pending request is dropped.
                if (canWriteSettings()) {

                    // Permission has been granted
                    // Resume pending request
                    if (mPendingRingtoneType != -1 && mPendingItemIndex != -1) {
                        handleRingtonePermission(mPendingRingtoneType, mPendingItemIndex);
                    }
                }
                else {
                    mPendingRingtoneType = -1;
                    mPendingItemIndex = -1;
                }
                break;
            }
            default:
                break;
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onRequestPermissionsResult(final int requestCode, final String[] permissions, final int[] grantResults) {
        // Request codes 1 to 3 are the ringtone type codes. For example, code 3 granted with
        // pending index 7 sets item 7 as the alarm sound.
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(mPendingItemIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(mPendingItemIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(mPendingItemIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        // The pending request is cleared after any answer, including a refusal or a code handed to
        // super.
        mPendingRingtoneType = -1;
        mPendingItemIndex = -1;
    }

    /**
     * Each entry stores the track index as its item id and the action as its group id, and
     * onContextItemSelected decodes both.
     */
    @Override
    public final void onCreateItemContextMenu(final ContextMenu menu, final int index) {
        if (mPlaylist != null && mPlaylist.isValidIndex(index)) {
            final AudioItem audioItem = mPlaylist.getItem(index);
            if (audioItem == null) {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            else {
                menu.setHeaderTitle(audioItem.title);
                menu.add(CONTEXT_MENU_GROUP_TRACK_INFO, index, 0, R.string.audio_context_menu_track_info);
            }
            // Don't allow non-phones to use ringtones (because they have no ringing)
            if (mCanSetRingtone && hasPhoneService()) {
                menu.add(CONTEXT_MENU_GROUP_SET_RINGTONE, index, 0, R.string.audio_context_menu_ringtone);
            }
            if (mCanSetNotificationSound) {
                menu.add(CONTEXT_MENU_GROUP_SET_NOTIFICATION, index, 0, R.string.audio_context_menu_notification_sound);
            }
            if (mCanSetAlarmSound) {
                menu.add(CONTEXT_MENU_GROUP_SET_ALARM, index, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (mCanShare) {
                menu.add(CONTEXT_MENU_GROUP_SHARE, index, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    public void onClick(final View view) {
        if (view != null) {
            final int id = view.getId();
            if (id == R.id.play) {
                if (mAudioService != null) {
                    // Play hands this playlist to the service and plays its current index, or
                    // index 0 without a playlist.
                    mAudioService.setPlaylist(mPlaylist);
                    mAudioService.startIndex = 0;

                    Intent intent = new Intent(mAudioService.getPlayAction(), null, this, mAudioService.getClass());
                    int index = (mPlaylist != null ? mPlaylist.getCurrentIndex() : 0);
                    intent.putExtra("com.belnorex.bible.king.james.extra.TRACK_INDEX", index);
                    intent.putExtra("com.belnorex.bible.king.james.extra.PLAYER_TYPE", 0);
                    startService(intent);

                    // Log the "Play" event
                    getEventName();
                    getString(R.string.Audio177933_activity_title);
                    Analytics.trackEvent("Audio", "Play", "Audio177933");
                }
            }
            else if (id == R.id.pause) {
                if (mAudioService != null) {
                    startService(new Intent(mAudioService.getPauseAction(), null, this, mAudioService.getClass()));
                }
            }
            else if (id == R.id.stop) {
                if (mAudioService != null) {
                    startService(new Intent(mAudioService.getStopAction(), null, this, mAudioService.getClass()));
                }
            }
            else if (id == R.id.prev) {
                // Prev and next go through the service when it plays this playlist; otherwise only
                // the local current index moves and the list is repainted.
                if (isPlayingThisPlaylist()) {
                    startService(new Intent(mAudioService.getPreviousAction(), null, this, mAudioService.getClass()));
                }
                else if (mPlaylist != null) {
                    mPlaylist.previous();
                    final RecyclerView.Adapter adapter = mRecyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                else {
                    Toast.makeText(Audio177933.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
            else if (id == R.id.next) {
                if (isPlayingThisPlaylist()) {
                    startService(new Intent(mAudioService.getNextAction(), null, this, mAudioService.getClass()));
                }
                else if (mPlaylist != null) {
                    mPlaylist.next(Playlist.AdvanceReason.MANUAL);
                    final RecyclerView.Adapter adapter = mRecyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                else {
                    Toast.makeText(Audio177933.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
            else if (id == R.id.indicator_shuffle) {
                // The button toggles between SEQUENTIAL and SHUFFLE, starting from the mode
                // getShuffleMode reports.
                final Playlist.ShuffleMode shuffleMode = getShuffleMode();
                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                }
                else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            }
            else if (id == R.id.indicator_repeat) {
                // Each tap steps the repeat mode OFF, ONE_TRACK, ALL_TRACKS and back to OFF, with
                // a toast naming the new mode.
                final Playlist.RepeatMode repeatMode = getRepeatMode();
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

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
        }
    }

    /**
     * Registered in onStart for five service actions and unregistered in onStop.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();

            // Ignore broadcasts if the service is for a different playlist
            if (!isPlayingThisPlaylist()) {
                return;
            }

            if ("com.belnorex.bible.king.james.broadcast.STATE_CHANGED".equals(action)) {
                String playbackStateStr = intent.getStringExtra("com.belnorex.bible.king.james.extra.STATE");
                intent.getIntExtra("com.belnorex.bible.king.james.extra.PLAYER_TYPE", 0);
                // valueOf throws for a missing or unknown state string.
                final AudioService.PlaybackState playbackState = AudioService.PlaybackState.valueOf(playbackStateStr);
                switch (playbackState) {
                    // While preparing, the title comes from the service, pause is shown, and
                    // progress and time start at zero.
                    case Preparing: {
                        if (mAudioService != null) {
                            setTrackTitle(mAudioService.getNowPlayingText());
                        }
                        setPlayPauseVisible(true);
                        stopBlinking();
                        if (mSeekBar != null) {
                            mSeekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;
                    }

                    case Playing: {
                        updatePlayerControls();
                        setPlayPauseVisible(true);
                        stopBlinking();
                        break;
                    }

                    // On stop, the seek bar and time reset; the title is cleared to an empty
                    // string unless it already shows the no-track text.
                    case Stopped: {
                        // Reset the seek bar
                        if (mSeekBar == null) {
                            mSeekBar = (SeekBar) findViewById(R.id.seekbar);
                        }

                        if (mSeekBar != null) {
                            mSeekBar.setProgress(0);
                        }

                        setCurrentTimeText("0:00");
                        setPlayPauseVisible(false);
                        stopBlinking();

                        // Clear the track title unless it shows "no track"
                        if (mTrackName != null && !mTrackName.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    }

                    // On pause, play is shown and the current time starts blinking.
                    case Paused: {
                        setPlayPauseVisible(false);
                        startBlinking();
                        break;
                    }

                    default:
                        break;
                }

                // After each state change the rows are repainted so each item shows its new state.
                final RecyclerView.Adapter adapter = mRecyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("com.belnorex.bible.king.james.broadcast.POSITION_CHANGED".equals(action)) {
                if (mSeekBar != null) {
                    // A missing position extra counts as 0.
                    int seekPosition = intent.getIntExtra("com.belnorex.bible.king.james.extra.SEEK_POSITION", 0);
                    mSeekBar.setProgress(seekPosition);
                    setCurrentTimeText(TimeFormatter.format(seekPosition));
                }
            }
            else if ("com.belnorex.bible.king.james.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String text = intent.getStringExtra("com.belnorex.bible.king.james.extra.NOW_PLAYING_TEXT");
                // Empty text becomes the no-track text; when the service is stopped, other text is
                // blanked unless the title already shows no-track.
                if (text == null || text.length() == 0) {
                    text = getString(R.string.no_track);
                }
                else if (mAudioService != null && mAudioService.getState() == AudioService.PlaybackState.Stopped) {
                    // Playback is stopped: clear the title unless it shows "no track"
                    if (mTrackName != null && !mTrackName.equals(getString(R.string.no_track))) {
                        text = "";
                    }
                }
                setTrackTitle(text);
            }
            else if ("com.belnorex.bible.king.james.broadcast.TRACK_CHANGED".equals(action)) {
            }
            else if ("com.belnorex.bible.king.james.broadcast.ERROR".equals(action)) {
                String errorMessage = intent.getStringExtra("com.belnorex.bible.king.james.extra.ERROR_MESSAGE");
                // An error message replaces the title; a broadcast without a message leaves the
                // title as it is.
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    /** ServiceConnection for AudioCacheService */
    private ServiceConnection mCacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder serviceBinder) {
            // Selects the shared cache file, calls mergeAndDelete with the activity's own cache
            // file name, then starts a CacheSyncTask with activity set before execute.
            mAudioCacheService = (AudioCacheService) ((ServiceBinder) serviceBinder).serviceRef.get();
            mCacheBound = true;
            mAudioCacheService.setCurrentFile("audio_cache.dat");
            mAudioCacheService.mergeAndDelete("Audio177933_cache.dat");
            mCacheTask = new CacheSyncTask();
            mCacheTask.activity = Audio177933.this;
            mCacheTask.execute();
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            // Only the flag is cleared; mAudioCacheService keeps its reference.
            mCacheBound = false;
            mTimerTask = null;
        }
    };

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (mPendingTrackItem != null) {
            outState.putParcelable("GettingTrackInfo", mPendingTrackItem);
        }
        outState.putString("LastBad7Html", mLastBadHtml);
        outState.putBoolean("ShowingTrackInfo", mShowingTrackInfo);
        if (mShowingTrackInfo && mTrackInfoView != null) {
            View scrollView = mTrackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                mTrackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", mTrackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", mTrackInfoTitle);
        outState.putString("TrackInfoAlbum", mTrackInfoAlbum);
        outState.putString("TrackInfoArtist", mTrackInfoArtist);
        outState.putString("TrackInfoYear", mTrackInfoYear);
        outState.putString("TrackInfoShoutcast", mTrackInfoShoutcast);
        outState.putString("TrackInfoDescription", mTrackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", mStartProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", mNeedRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", mPlaylistExpandable);
        outState.putString("StatusText", mTrackName);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Set while the configuration change is in progress; onPause resets it.
        mRetainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onDestroy() {
        // Cancelling the loader with interrupt, and dropping the pending item, stops a late result
        // from acting on this destroyed activity.
        if (mTrackInfoTask != null) {
            mTrackInfoTask.cancel(true);
            mTrackInfoTask = null;
        }
        mPendingTrackItem = null;

        mAudioService = null;

        super.onDestroy();
    }

    @Override
    public void onStart() {
        super.onStart();

        // Player type is read again on each start.
        mPlayerType = PodcastPreferences.getPlayerType(this);

        // Bind to the audio service
        if (!mServiceBound && !mBindingPending) {
            mBindingPending = true;
            Intent intent = new Intent("com.belnorex.bible.king.james.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.belnorex.bible.king.james.extra.PLAYER_TYPE", 0);
            bindService(intent, mAudioConnection, Context.BIND_AUTO_CREATE);
        }
        if (!mCacheBound) {
            bindService(new Intent(this, AudioCacheService.class), mCacheConnection, Context.BIND_AUTO_CREATE);
        }

        // Register broadcast receiver for playback status updates
        if (mAudioServiceReceiver == null) {
            final IntentFilter filter = new IntentFilter("com.belnorex.bible.king.james.broadcast.STATE_CHANGED");
            filter.addAction("com.belnorex.bible.king.james.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.belnorex.bible.king.james.broadcast.POSITION_CHANGED");
            filter.addAction("com.belnorex.bible.king.james.broadcast.TRACK_CHANGED");
            filter.addAction("com.belnorex.bible.king.james.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            mAudioServiceReceiver = new AudioServiceReceiver();
            if (mAudioServiceReceiver != null) {
                mBroadcastManager.registerReceiver(mAudioServiceReceiver, filter);
            }
        }

        // Register broadcast receiver for Set Ringtone status updates
        if (mSetRingtoneReceiver == null) {
            final IntentFilter filter = new IntentFilter("com.belnorex.bible.king.james.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.belnorex.bible.king.james.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            mSetRingtoneReceiver = new SetRingtoneReceiver();
            if (mSetRingtoneReceiver != null) {
                mBroadcastManager.registerReceiver(mSetRingtoneReceiver, filter);
            }
        }

        // Register broadcast receiver for Playlist Manager status updates
        if (mPlaylistManagerReceiver == null) {
            final IntentFilter filter = new IntentFilter("com.belnorex.bible.king.james.Audio177933.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.belnorex.bible.king.james.Audio177933.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.belnorex.bible.king.james.Audio177933.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.belnorex.bible.king.james.Audio177933.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.belnorex.bible.king.james.Audio177933.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            mPlaylistManagerReceiver = new PlaylistManagerReceiver();
            if (mPlaylistManagerReceiver != null) {
                mBroadcastManager.registerReceiver(mPlaylistManagerReceiver, filter);
            }
        }

        // Update player controls
        updatePlayerControls();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();

        // Saves list position and player state whenever the activity leaves the foreground.
        saveListState();

        mRetainingInstance = false;
    }

    /**
     * Ids of the two managed dialogs; showDialog and removeDialog use them to reach onCreateDialog
     * and onPrepareDialog.
     */
    private static final int DIALOG_SHOW_TRACK_INFO = 2;
    private static final int DIALOG_GETTING_TRACK_INFO = 3;

    @Override
    protected Dialog onCreateDialog(final int id) {
        switch (id) {
            // The inflated view is kept so onPrepareDialog can fill it and onSaveInstanceState can
            // read its scroll offset; OK or cancel clears mShowingTrackInfo.
            case DIALOG_SHOW_TRACK_INFO: {
                LayoutInflater factory = LayoutInflater.from(this);
                mTrackInfoView = factory.inflate(R.layout.audio_track_info, null);
                return new android.support.v7.app.AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(mTrackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                mShowingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialogInterface) {
                                mShowingTrackInfo = false;
                            }
                        })
                        .create();
            }
            case DIALOG_GETTING_TRACK_INFO: {
                ProgressDialog dialog = new ProgressDialog(this);
                dialog.setMessage(getString(R.string.getting_track_info));
                dialog.setIndeterminate(true);
                // Cancelling the progress dialog cancels the loader and removes the dialog, so the
                // next request creates it again.
                dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (mTrackInfoTask != null) {
                            mTrackInfoTask.cancel(true);
                            mTrackInfoTask = null;
                            mPendingTrackItem = null;
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                });
                return dialog;
            }
        }
        return super.onCreateDialog(id);
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            // Each section is shown only when its string is non-empty; a missing title shows the
            // no-title text instead.
            case DIALOG_SHOW_TRACK_INFO: {
                if (mShowingTrackInfo && mTrackInfoView != null) {
                    final int titleId = R.id.title_text;
                    final TextView titleText = (TextView) mTrackInfoView.findViewById(titleId);
                    if (titleText != null) {
                        titleText.setText(mTrackInfoTitle!=null && mTrackInfoTitle.length() > 0 ?
                                        mTrackInfoTitle : getString(R.string.track_has_no_title));
                    }
                    final View artistHeading = mTrackInfoView.findViewById(R.id.artist_heading);
                    final View artistLine = mTrackInfoView.findViewById(R.id.artist_line);
                    final TextView artistText = (TextView) mTrackInfoView.findViewById(R.id.artist_text);
                    if (mTrackInfoArtist != null && mTrackInfoArtist.length() > 0) {
                        if (artistHeading != null) artistHeading.setVisibility(View.VISIBLE);
                        if (artistLine != null) artistLine.setVisibility(View.VISIBLE);
                        if (artistText != null) {
                            artistText.setText(mTrackInfoArtist);
                            artistText.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (artistHeading != null) artistHeading.setVisibility(View.GONE);
                        if (artistLine != null) artistLine.setVisibility(View.GONE);
                        if (artistText != null) artistText.setVisibility(View.GONE);
                    }
                    final View albumHeading = mTrackInfoView.findViewById(R.id.album_heading);
                    final View albumLine = mTrackInfoView.findViewById(R.id.album_line);
                    final TextView albumText = (TextView) mTrackInfoView.findViewById(R.id.album_text);
                    if (mTrackInfoAlbum != null && mTrackInfoAlbum.length() > 0) {
                        if (albumHeading != null) albumHeading.setVisibility(View.VISIBLE);
                        if (albumLine != null) albumLine.setVisibility(View.VISIBLE);
                        if (albumText != null) {
                            albumText.setText(mTrackInfoAlbum);
                            albumText.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (albumHeading != null) albumHeading.setVisibility(View.GONE);
                        if (albumLine != null) albumLine.setVisibility(View.GONE);
                        if (albumText != null) albumText.setVisibility(View.GONE);
                    }
                    final View yearHeading = mTrackInfoView.findViewById(R.id.year_heading);
                    final View yearLine = mTrackInfoView.findViewById(R.id.year_line);
                    final TextView yearText = (TextView) mTrackInfoView.findViewById(R.id.year_text);
                    if (mTrackInfoYear != null && mTrackInfoYear.length() > 0) {
                        if (yearHeading != null) yearHeading.setVisibility(View.VISIBLE);
                        if (yearLine != null) yearLine.setVisibility(View.VISIBLE);
                        if (yearText != null) {
                            yearText.setText(mTrackInfoYear);
                            yearText.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (yearHeading != null) yearHeading.setVisibility(View.GONE);
                        if (yearLine != null) yearLine.setVisibility(View.GONE);
                        if (yearText != null) yearText.setVisibility(View.GONE);
                    }
                    final View shoutcastHeading = mTrackInfoView.findViewById(R.id.shoutcast_heading);
                    final View shoutcastLine = mTrackInfoView.findViewById(R.id.shoutcast_line);
                    final TextView shoutcastText = (TextView) mTrackInfoView.findViewById(R.id.shoutcast_text);
                    if (mTrackInfoShoutcast != null && mTrackInfoShoutcast.length() > 0) {
                        if (shoutcastHeading != null) shoutcastHeading.setVisibility(View.VISIBLE);
                        if (shoutcastLine != null) shoutcastLine.setVisibility(View.VISIBLE);
                        if (shoutcastText != null) {
                            shoutcastText.setText(mTrackInfoShoutcast);
                            shoutcastText.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (shoutcastHeading != null) shoutcastHeading.setVisibility(View.GONE);
                        if (shoutcastLine != null) shoutcastLine.setVisibility(View.GONE);
                        if (shoutcastText != null) shoutcastText.setVisibility(View.GONE);
                    }
                    final View descriptionHeading = mTrackInfoView.findViewById(R.id.description_heading);
                    final View descriptionLine = mTrackInfoView.findViewById(R.id.description_line);
                    final TextView descriptionText = (TextView) mTrackInfoView.findViewById(R.id.description_text);
                    if (mTrackInfoDescription != null && mTrackInfoDescription.length() > 0) {
                        if (descriptionHeading != null) descriptionHeading.setVisibility(View.VISIBLE);
                        if (descriptionLine != null) descriptionLine.setVisibility(View.VISIBLE);
                        if (descriptionText != null) {
                            descriptionText.setText(mTrackInfoDescription);
                            descriptionText.setVisibility(View.VISIBLE);
                            final ScrollView scrollView = (ScrollView) mTrackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                // The scroll is posted so it runs after the dialog has laid out
                                // its text.
                                scrollView.post(new Runnable() {
                                    @Override
                                    public final void run() {
                                        scrollView.scrollTo(0, mTrackInfoScrollY);
                                    }
                                });
                            }
                        }
                    }
                    else {
                        if (descriptionHeading != null) descriptionHeading.setVisibility(View.GONE);
                        if (descriptionLine != null) descriptionLine.setVisibility(View.GONE);
                        if (descriptionText != null) descriptionText.setVisibility(View.GONE);
                    }
                }
                break;
            }
            case DIALOG_GETTING_TRACK_INFO: {
                // Starting the lookup here means showDialog(DIALOG_GETTING_TRACK_INFO) triggers
                // it, including after recreation, when onCreate restored the pending item.
                if (mPendingTrackItem != null) {
                    final AudioItem audioItem = mPendingTrackItem;

                    // Live streams fetch metadata only if their URL is not the one last found bad;
                    // otherwise the dialog opens at once with no stream figures.
                    if (audioItem.type.isLiveStream()) {
                        // See if HTML has changed since user was last shown the bad HTML message
                        if (isNewHtml(audioItem.uri)) {
                            mPendingTrackItem = audioItem;
                            final MetadataLoader metadataLoader = new MetadataLoader(new Audio177933$16(this, audioItem));
                            mTrackInfoTask = metadataLoader;
                            // The URL has not yet been found to give bad HTML, so stream metadata
                            // is fetched.
                            metadataLoader.execute(new String[]{audioItem.uri});
                        }
                        else {
                            // HTML is already known to be bad; show the track info without stream stats
                            showTrackInfo(audioItem, TrackMetadata2.empty());
                        }
                    }
                    else {
                        mPendingTrackItem = audioItem;
                        final MetadataCallback listener = new Audio177933$17(this, audioItem);
                        // Assets are read through an AssetFileDescriptor; other items go through
                        // StreamInfoTask with their URI.
                        if (audioItem.isAsset()) {
                            final AssetInfoTask assetInfoTask = new AssetInfoTask(listener);
                            mTrackInfoTask = assetInfoTask;
                            try {
                                String assetPath = audioItem.uri;
                                String folder = mPlaylist != null ? mPlaylist.folder : null;
                                // A non-empty playlist folder is put in front of the asset path;
                                // for example, folder "f" and URI "a.mp3" open "f/a.mp3".
                                if (folder != null && !"".equals(folder)) {
                                    assetPath = folder + "/" + assetPath;
                                }
                                assetInfoTask.execute(new AssetFileDescriptor[]{getAssets().openFd(assetPath)});
                            }
                            catch (IOException e) {
                                e.printStackTrace();
                                mTrackInfoTask = null;
                                mPendingTrackItem = null;

                                if (mHandler != null) {
                                    mHandler.post(new Audio177933$18(this, audioItem));
                                }
                            }
                        }
                        else {
                            final StreamInfoTask streamInfoTask = new StreamInfoTask(listener);
                            mTrackInfoTask = streamInfoTask;
                            streamInfoTask.execute(new String[]{audioItem.uri});
                        }
                    }
                }
                else {
                    // With no pending item the follow-up is posted and an error event is logged.
                    if (mHandler != null) {
                        mHandler.post(new Audio177933$19(this));
                    }
                    Analytics.logEvent("Audio", "Show Track Info", "Error (AudioItem null)");
                }
                break;
            }

            default:
                break;
        }
    }

    // Playlist menu item groups
    private static final int CONTEXT_MENU_GROUP_PLAY_NOW = 14;
    private static final int CONTEXT_MENU_GROUP_PLAY_NEXT = 15;
    private static final int CONTEXT_MENU_GROUP_DOWNLOAD_AND_PLAY = 11;
    private static final int CONTEXT_MENU_GROUP_DOWNLOAD = 12;
    private static final int CONTEXT_MENU_GROUP_CANCEL_DOWNLOAD = 13;
    private static final int CONTEXT_MENU_GROUP_PAUSE = 16;
    private static final int CONTEXT_MENU_GROUP_STOP = 17;
    private static final int CONTEXT_MENU_GROUP_RESET = 18;
    private static final int CONTEXT_MENU_GROUP_DELETE = 19;
    private static final int CONTEXT_MENU_GROUP_TRACK_INFO = 6;
    private static final int CONTEXT_MENU_GROUP_SET_RINGTONE = 1;
    private static final int CONTEXT_MENU_GROUP_SET_NOTIFICATION = 2;
    private static final int CONTEXT_MENU_GROUP_SET_ALARM = 3;
    private static final int CONTEXT_MENU_GROUP_SHARE = 4;

    @Override
    public boolean onContextItemSelected(final MenuItem menuItem) {
        // The item id holds the track index; -1 means an entry not created by this activity, which
        // goes to super.
        final int index = menuItem.getItemId();
        if (index == -1) {
            return super.onContextItemSelected(menuItem);
        }

        final int group = menuItem.getGroupId();

        Intent intent = null;
        boolean logPlay = false;
        // Cases act on the bound services directly, or fill intent, which is started once after
        // the switch when a service is unbound.
        switch (group) {

            case CONTEXT_MENU_GROUP_PLAY_NOW:
            case CONTEXT_MENU_GROUP_PLAY_NEXT: {
                // Play now
                playTrack(index);
                logPlay = true;
                break;
            }

            case CONTEXT_MENU_GROUP_PAUSE: {
                // Pause and stop act only on the current item of the playlist the service holds.
                if (mAudioService != null && mPlaylist != null && (mPlaylist.isSamePlaylist(mAudioService.getPlaylist()) && mPlaylist.isCurrentIndex(index))) {
                    mAudioService.startIndex = 0;
                    mAudioService.setAutoResume(false);
                    intent = new Intent(mAudioService.getPauseAction(), null, this, mAudioService.getClass());
                }
                break;
            }

            case CONTEXT_MENU_GROUP_STOP: {
                if (mAudioService != null && mPlaylist != null && (mPlaylist.isSamePlaylist(mAudioService.getPlaylist()) && mPlaylist.isCurrentIndex(index))) {
                    mAudioService.startIndex = 0;
                    mAudioService.setAutoResume(false);
                    intent = new Intent(mAudioService.getStopAction(), null, this, mAudioService.getClass());
                }
                break;
            }

            // Reset seeks to 0 when the item is the current one, and sets its cache size to 0
            // through the cache service when bound.
            case CONTEXT_MENU_GROUP_RESET: {
                if (mAudioService != null && mPlaylist != null) {
                    boolean resetActive = false;

                    // If selected item is now-playing, then reset it
                    if (mPlaylist.isSamePlaylist(mAudioService.getPlaylist()) && mPlaylist.isCurrentIndex(index)) {
                        mAudioService.startIndex = 0;
                        mAudioService.setAutoResume(false);

                        mAudioService.seekTo(0);

                        if (mAudioCacheService != null) {
                            mAudioCacheService.setItemSize(mPlaylist.getUri(index), 0);
                        }
                        resetActive = true;
                    }
                    else if (mAudioCacheService != null) {
                        mAudioCacheService.setItemSize(mPlaylist.getUri(index), 0);
                        resetActive = true;
                    }

                    if (resetActive) {
                        final RecyclerView.Adapter adapter = mRecyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            }

            case CONTEXT_MENU_GROUP_DOWNLOAD_AND_PLAY: {
                if (mPlaylist != null) {
                    final AudioItem audioItem = mPlaylist.getItem(index);
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                        // Create intent to play item
                        final int requestCode = IdGenerator.next();

                        Playlist playlist = mPlaylist;
                        String audioItemTitle = audioItem.title;

                        // The play intent carries the index, playlist id, manager prefix, title
                        // and a load intent, which the service receives through the cache's
                        // autoplay.
                        Intent playSelectedItemIntent = new Intent("com.belnorex.bible.king.james.audio.action.PLAY", null, this, AudioService.class);
                        playSelectedItemIntent.putExtra("com.belnorex.bible.king.james.extra.TRACK_INDEX", index);
                        playSelectedItemIntent.putExtra("com.belnorex.bible.king.james.extra.PLAYER_TYPE", 0);
                        if (playlist != null) {
                            playSelectedItemIntent.putExtra("com.belnorex.bible.king.james.extra.PLAYLIST_ID", playlist.id);
                        }
                        playSelectedItemIntent.putExtra("com.belnorex.bible.king.james.extra.PLAYLIST_MANAGER_PREFIX", Audio177933_PlaylistManager.getPackagePrefix());
                        if (audioItemTitle != null && !audioItemTitle.isEmpty()) {
                            playSelectedItemIntent.putExtra("com.belnorex.bible.king.james.extra.TITLE", audioItemTitle);
                        }

                        // Intent that reloads the playlist, passed along so the service can restore it
                        final Intent loadPlaylistIntent = Audio177933_PlaylistManager.createLoadIntent(this, FILENAME);
                        final PendingIntent loadPlaylistPendingIntent = PendingIntent.getService(this, IdGenerator.next(), loadPlaylistIntent, 0);
                        playSelectedItemIntent.putExtra("com.belnorex.bible.king.james.extra.PLAYLIST_LOAD_INTENT", loadPlaylistPendingIntent);

                        final PendingIntent playSelectedItemPendingIntent = PendingIntent.getService(this, requestCode, playSelectedItemIntent, 0);

                        if (playSelectedItemPendingIntent != null) {
                            // The bound cache service takes the PendingIntent directly. When it is
                            // unbound, the same request goes out as a DOWNLOAD intent with
                            // AUTOPLAY set, sent after the switch through intent.
                            if (mAudioCacheService != null) {
                                // The bound cache service takes the play intent directly; unbound,
                                // the same request goes out as a DOWNLOAD intent with AUTOPLAY
                                // set.
                                mAudioCacheService.startDownload(audioItem.uri, false, true, playSelectedItemPendingIntent);
                            }
                            else {
                                intent = new Intent("com.belnorex.bible.king.james.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.belnorex.bible.king.james.extra.FROM_URI", audioItem.uri);
                                intent.putExtra("com.belnorex.bible.king.james.extra.AUTOPLAY", true);
                                intent.putExtra("com.belnorex.bible.king.james.extra.AUTOPLAY_INTENT", playSelectedItemPendingIntent);
                            }
                            logPlay = true;
                        }
                        else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            }

            case CONTEXT_MENU_GROUP_DOWNLOAD: {
                if (mPlaylist != null) {
                    final AudioItem audioItem = mPlaylist.getItem(index);
                    // Downloads skip items that are not downloadable and live streams.
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                        if (mAudioCacheService == null) {
                            // Download item to cache
                            intent = new Intent("com.belnorex.bible.king.james.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.belnorex.bible.king.james.extra.FROM_URI", audioItem.uri);
                            intent.putExtra("com.belnorex.bible.king.james.extra.AUTOPLAY", false);
                        }
                        else {
                            mAudioCacheService.download(audioItem.uri);
                        }
                    }
                }
                break;
            }

            case CONTEXT_MENU_GROUP_CANCEL_DOWNLOAD: {
                if (mPlaylist != null && mAudioCacheService != null) {
                    final AudioItem audioItem = mPlaylist.getItem(index);
                    if (audioItem != null) {
                        mAudioCacheService.cancelDownload(audioItem.uri);
                    }
                }
                break;
            }

            case CONTEXT_MENU_GROUP_DELETE: {
                if (mPlaylist != null) {
                    final AudioItem audioItem = mPlaylist.getItem(index);
                    if (audioItem != null) {
                        // Delete item from cache
                        if (mAudioCacheService == null) {
                            intent = new Intent("com.belnorex.bible.king.james.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.belnorex.bible.king.james.extra.FROM_URI", audioItem.uri);
                        }
                        else {
                            mAudioCacheService.deleteItem(audioItem.uri);
                        }
                    }
                }
                break;
            }

            case CONTEXT_MENU_GROUP_TRACK_INFO: {
                if (mPlaylist != null) {
                    final AudioItem audioItem = mPlaylist.getItem(index);
                    if (audioItem != null) {
                        // The pending item must be set before showDialog, because onPrepareDialog
                        // reads it to start the lookup.
                        mPendingTrackItem = audioItem;
                        showDialog(DIALOG_GETTING_TRACK_INFO);
                    }
                }
                break;
            }

            case CONTEXT_MENU_GROUP_SET_RINGTONE: {
                if (mCanSetRingtone) {
                    // Permission is required to write settings on Android 6+
                    if (canWriteSettings()) {
                        handleRingtonePermission(1, index);
                    }
                    else {
                        requestWriteSettingsPermission(1, index);
                    }
                }
                break;
            }

            case CONTEXT_MENU_GROUP_SET_NOTIFICATION: {
                if (mCanSetNotificationSound) {
                    // Permission is required to write settings on Android 6+
                    if (canWriteSettings()) {
                        handleRingtonePermission(2, index);
                    }
                    else {
                        requestWriteSettingsPermission(2, index);
                    }
                }
                break;
            }

            case CONTEXT_MENU_GROUP_SET_ALARM: {
                if (mCanSetAlarmSound) {
                    // Permission is required to write settings on Android 6+
                    if (canWriteSettings()) {
                        handleRingtonePermission(3, index);
                    }
                    else {
                        requestWriteSettingsPermission(3, index);
                    }
                }
                break;
            }

            case CONTEXT_MENU_GROUP_SHARE: {
                if (mCanShare) {
                    Intent shareIntent = null;
                    AudioItem audioItem = (mPlaylist != null ? mPlaylist.getItem(index) : null);
                    if (audioItem == null) {
                        if (mPlaylist == null) {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                        else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    }
                    else {
                        // The share text is built from the item's title, details and remote URI.
                        String message = getNowPlayingText(audioItem);
                        if (message.length() == 0) {
                            String title = AdGate.getTitle(this, mLastSelectedIndex);
                            message = getString(R.string.listening_to, title);
                        }

                        shareIntent = new Intent(Intent.ACTION_SEND);
                        shareIntent.setType("text/plain");
                        shareIntent.putExtra(Intent.EXTRA_TEXT, message);
                    }
                    if (shareIntent != null) {
                        startActivity(shareIntent);
                    }
                }
                break;
            }

            default:
                return super.onContextItemSelected(menuItem);
        }

        if (intent != null) {
            startService(intent);
        }

        if (logPlay) {
            // Log the "Play" event
            getEventName();
            getString(R.string.Audio177933_activity_title);
            Analytics.trackEvent("Audio", "Play", "Audio177933");
        }

        return true;
    }

    @Override
    public final void onItemClick(final int index) {
        // Negative indexes are ignored.
        if (index < 0) {
            return;
        }

        playTrack(index);

        // Log the "Play" event
        getEventName();
        getString(R.string.Audio177933_activity_title);
        Analytics.trackEvent("Audio", "Play", "Audio177933");
    }

    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.audio_list_options_menu, menu);

        // Share is shown as an always-visible action with its icon, or removed from the menu.
        if (mShowShareAction) {
            MenuItem menuItem = menu.findItem(R.id.share);
            if (menuItem != null) {
                menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                if (menuItem != null) {
                    menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    menuItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else {
            menu.removeItem(R.id.share);
        }

        // The refresh item is kept only for expandable playlists and saved for the animation,
        // replaying any request made before the menu existed.
        if (mNeedRefreshAction) {
            mRefreshMenuItem = menu.findItem(R.id.refresh);
            if (mStartProgressWhenReady) {
                startRefreshAnimation();
            }
        }
        else {
            mRefreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.createOptionsMenu(menuInflater, menu);
    }

    @Override
    public boolean onPrepareOptionsMenu(final android.view.Menu menu) {

        // Configure Shuffle button
        MenuItem menuItem = menu.findItem(R.id.shuffle_mode);
        if (menuItem != null) {
            SubMenu subMenu = menuItem.getSubMenu();
            if (subMenu != null) {
                // Checks the submenu entry that matches the mode getShuffleMode reports.
                final Playlist.ShuffleMode shuffleMode = getShuffleMode();
                MenuItem item = subMenu.findItem((shuffleMode == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on));
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }

        // Configure Repeat button
        menuItem = menu.findItem(R.id.repeat_mode);
        if (menuItem != null) {
            SubMenu subMenu = menuItem.getSubMenu();
            if (subMenu != null) {
                // Defaults to the off entry, so an unmatched mode checks off.
                int menuItemId = R.id.repeat_mode_off;
                final Playlist.RepeatMode repeatMode = getRepeatMode();
                switch (repeatMode) {
                    case OFF:
                        menuItemId = R.id.repeat_mode_off;
                        break;

                    case ONE_TRACK:
                        menuItemId = R.id.repeat_mode_single;
                        break;

                    case ALL_TRACKS:
                        menuItemId = R.id.repeat_mode_all;
                        break;

                    default:
                        break;
                }
                MenuItem item = subMenu.findItem(menuItemId);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem menuItem) {
        boolean consumed = false;
        switch (menuItem.getItemId()) {
            case R.id.goto_current_track: {
                // Only shows a toast.
                consumed = true;
                Toast.makeText(Audio177933.this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;
            }

            // Saves the list state before expanding, so the position written is the one from
            // before the refresh.
            case R.id.refresh: {
                // Save current playlist state.
                saveListState();

                // Regenerate the playlist
                expandPlaylist();

                // Log the "Refresh" event
                getEventName();
                getString(R.string.Audio177933_activity_title);
                Analytics.trackEvent("Audio", "Refresh", "Audio177933");
                Analytics.logEvent("Audio", "Refresh", null);

                consumed = true;
                break;
            }

            // The two shuffle entries leave consumed false, so super also receives them.
            case R.id.shuffle_mode_on: {

                // Set playlist to shuffled
                final Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                setShuffleMode(shuffleMode, null);
                break;
            }

            case R.id.shuffle_mode_off: {

                // Set playlist to sequential
                final Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                setShuffleMode(shuffleMode, null);
                break;
            }

            case R.id.repeat_mode_off: {

                // Turn repeat off
                if (mPlaylist != null) {
                    final Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                    setRepeatMode(repeatMode, null);
                    consumed = true;
                }
                break;
            }

            case R.id.repeat_mode_single: {

                // Set playlist to single repeat
                if (mPlaylist != null) {
                    final Playlist.RepeatMode repeatMode = Playlist.RepeatMode.ONE_TRACK;
                    setRepeatMode(repeatMode, null);
                    consumed = true;
                }
                break;
            }

            case R.id.repeat_mode_all: {

                // Repeat all tracks
                if (mPlaylist != null) {
                    final Playlist.RepeatMode repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                    setRepeatMode(repeatMode, null);
                    consumed = true;
                }
                break;
            }

            case R.id.stop: {
                if (mAudioService != null) {
                    startService(new Intent(mAudioService.getStopAction(), null, this, mAudioService.getClass()));
                }
                consumed = true;
                break;
            }

            case R.id.share: {
                // Built from the service's now-playing text when it has a track, ignoring the
                // no-track text and adding the URI for remote items; otherwise from the playlist's
                // current item.
                final String[] message = {""};
                if (mAudioService != null && mAudioService.hasTrack()) {
                    final String title = mAudioService.getNowPlayingText();
                    if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
                        message[0] = getString(R.string.listening_to, title);
                    }
                    final AudioItem audioItem = mAudioService.getCurrentItem();
                    if (audioItem != null && audioItem.isRemote()) {
                        message[0] += (message[0].length() > 0 ? " " : "") + audioItem.uri;
                    }
                }
                else if (mPlaylist != null && mPlaylist.getCurrentIndex() != -1) {
                    message[0] = getNowPlayingText(mPlaylist.getCurrentItem());
                }
                // If the current track has no info, get titles instead
                final String title;
                // When no text was found, the message uses the title from AdGate for
                // mLastSelectedIndex.
                if (message[0].length() == 0) {
                    final String audioItemTitle = getString(R.string.listening_to, AdGate.getTitle(this, mLastSelectedIndex));
                    title = audioItemTitle;
                    message[0] = title;
                }
                final Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, message[0]);
                startActivity(intent);
                consumed = true;
                break;
            }

            default: {
                consumed = false;
                break;
            }
        }

        return consumed || super.onOptionsItemSelected(menuItem);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public final void refreshAds() {
        super.refreshAds();

        final LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadContentAd(this, adLayout);
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        // On return, the manager's last status decides: EXPANDED expands again, SAVED reloads with
        // the one-day limit.
        if (mPlaylistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Audio177933_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            }
            else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(CACHE_VALID_TIME);
            }
        }
    }

    @Override
    public void onStop() {
        super.onStop();

        if (mPlaylistExpandable) {
            // Save playlist if it isn't already being saved or expanded
            if (!Audio177933_PlaylistManager.isSavingOrExpanding(this)) {
                savePlaylist();
            }
        }

        // Cancelling the sync task stops its loop and suppresses its repaint.
        if (mCacheTask != null) {
            mCacheTask.cancel(true);
            mCacheTask = null;
        }

        // Unbinds when bound or still waiting for a connection, since bindService was called in
        // either case.
        if (mServiceBound || mBindingPending) {
            unbindService(mAudioConnection);
            mServiceBound = false;
            mBindingPending = false;
        }
        if (mCacheBound) {
            unbindService(mCacheConnection);
            mCacheBound = false;
        }

        if (mAudioServiceReceiver != null) {
            mBroadcastManager.unregisterReceiver(mAudioServiceReceiver);
            mAudioServiceReceiver = null;
        }

        if (mSetRingtoneReceiver != null) {
            mBroadcastManager.unregisterReceiver(mSetRingtoneReceiver);
            mSetRingtoneReceiver = null;
        }

        if (mPlaylistManagerReceiver != null) {
            mBroadcastManager.unregisterReceiver(mPlaylistManagerReceiver);
            mPlaylistManagerReceiver = null;
        }

        // The cached title view and seek bar are cleared so the next start looks them up again.
        mTrackTitleView = null;
        mSeekBar = null;

        stopRefreshAnimation();
        // The blinking stops here; onServiceConnected starts it again while paused.
        stopBlinking();
    }

    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            if ("com.belnorex.bible.king.james.Audio177933.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Whether the service's copy should be replaced by the loaded playlist
                boolean samePlaylist = (mAudioService != null && (mAudioService.getPlaylist() == null || mAudioService.getPlaylist().isSamePlaylist(mPlaylist)));

                // Restore repeat and shuffle modes
                final Playlist.RepeatMode repeatMode = getRepeatMode();
                final Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist currentPlaylist = Audio177933_PlaylistManager.getCurrentPlaylist();
                if (currentPlaylist != null) {
                    mPlaylist = currentPlaylist;
                    mPlaylist.repeatMode = repeatMode;
                    mPlaylist.shuffleMode = shuffleMode;

                    // The order is sync with the service, fill the list, refresh indicators, save,
                    // then replace the service's copy when it held the same or no playlist.
                    syncWithServicePlaylist(mPlaylist);

                    populateList();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    savePlaylist();

                    // If the service already has the playlist, update the service's copy
                    if (samePlaylist) {
                        mAudioService.setPlaylist(mPlaylist);
                        mAudioService.startIndex = 0;
                    }
                    updatePlayerControls();

                    if (mAudioService != null) {
                        if (isPlayingThisPlaylist() && mAudioService.getState() == AudioService.PlaybackState.Paused) {
                            startBlinking();
                        }
                    }
                }
            }
            else if ("com.belnorex.bible.king.james.Audio177933.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // Expand playlist into list
                expandPlaylist();
            }
            else if ("com.belnorex.bible.king.james.Audio177933.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Whether the service's copy should be replaced by the expanded playlist
                boolean samePlaylist = (mAudioService != null && (mAudioService.getPlaylist() == null || mAudioService.getPlaylist().isSamePlaylist(mPlaylist)));

                // Restore repeat and shuffle modes
                Playlist.RepeatMode repeatMode = getRepeatMode();
                final Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist currentPlaylist = Audio177933_PlaylistManager.getCurrentPlaylist();
                if (currentPlaylist != null) {
                    mPlaylist = currentPlaylist;
                    mPlaylist.repeatMode = repeatMode;
                    mPlaylist.shuffleMode = shuffleMode;

                    syncWithServicePlaylist(mPlaylist);

                    populateList();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    // If the service already has the playlist, update the service's copy
                    if (samePlaylist) {
                        mAudioService.setPlaylist(mPlaylist);
                        mAudioService.startIndex = 0;
                    }
                }

                // Stops the animation even when no playlist came back.
                stopRefreshAnimation();
            }
            else if ("com.belnorex.bible.king.james.Audio177933.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            }
            else if ("com.belnorex.bible.king.james.Audio177933.PlaylistManager.broadcast.ERROR".equals(action)) {
                String errorStatusStr = intent.getStringExtra("com.belnorex.bible.king.james.PlaylistManager.extra.STATUS");
                if (errorStatusStr != null) {
                    // valueOf throws on an unknown status name; only ERROR_EXPANDING has an
                    // effect.
                    PlaylistStatus errorStatus = PlaylistStatus.valueOf(errorStatusStr);
                    switch (errorStatus) {
                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
                            break;

                        default:
                            break;
                    }
                }
            }
        }
    }

    private boolean canWriteSettings() {
        boolean canWrite = true;

        // Before Android 6 no permission is needed, so the method returns true.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            canWrite = Settings.System.canWrite(this);
        }

        return canWrite;
    }

    private boolean hasPhoneService() {
        boolean hasPhone = true;

        // Without a TelephonyManager the device is assumed to have phone service; otherwise any
        // phone type other than NONE counts.
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        if (telephonyManager != null) {
            hasPhone = telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
        }

        return hasPhone;
    }

    private static boolean isExternalStorageMounted() {
        // Only the exact MEDIA_MOUNTED state counts; read-only or missing storage does not.
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }
}
