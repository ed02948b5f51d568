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
import android.graphics.Color;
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

import com.belnorex.bible.king.james.AudioService.PlaybackState;
import com.belnorex.bible.king.james.Playlist.RepeatMode;
import com.belnorex.bible.king.james.Playlist.ShuffleMode;

import java.io.File;
import java.io.IOException;

/**
 * Acts as click listener for the control buttons and, through the AudioListAdapter built in
 * refreshList with this activity passed for both listener roles, receives list taps in onItemClick
 * and per-row menu requests in onCreateItemContextMenu.
 */
public class Audio619340 extends AndromoActivity 
    implements View.OnClickListener, 
    AudioListAdapter.ContextMenuListener,
    AudioListAdapter.ItemClickListener
{
    // Start Field Section

    private static boolean sFirstLaunch = true;
    /**
     * One static helper shared by every instance of this activity; checkAccess asks it whether the
     * screen is enabled, passing the literal "none".
     */
    private static AndromoActivity.ActivityHelper sAccessCheck = new AndromoActivity.ActivityHelper();
    /**
     * Background color for the music controls strip, set by applyColors only when the toolbar
     * color is not white.
     */
    private int mLayoutColor;
    /**
     * Last text handed to setTrackTitle, kept even when no title view exists; it is saved under
     * "StatusText", restored in onCreate, and compared with the no_track placeholder to decide
     * whether service text may overwrite it.
     */
    private String mSaveStatusText;
    /**
     * Taken from the binder in onServiceConnected and cleared only in onDestroy, so it can still
     * point at the service after onStop unbinds; mServiceBound is the flag that tracks the live
     * connection.
     */
    private AudioService mAudioService;
    private AudioServiceReceiver mAudioServiceReceiver;
    /**
     * True between a cache service connection and onStop or a disconnect; onStart binds the cache
     * service only while it is false.
     */
    private boolean mCacheServiceBound;
    private AudioCacheService mCacheService;
    private SetRingtoneReceiver mRingtoneReceiver;
    private PlaylistManagerReceiver mPlaylistReceiver;
    private LocalBroadcastManager mBroadcastManager;
    /**
     * Started afresh on each cache service connection and cancelled in onStop, so at most one sync
     * runs per start of the activity.
     */
    private CacheSyncTask mCacheSyncTask;
    /**
     * Inflated in onCreateDialog for dialog 2; onPrepareDialog fills it and onSaveInstanceState
     * reads its scroll offset, so it is only meaningful while that dialog exists.
     */
    private View mTrackInfoView;
    /**
     * Vertical scroll offset of the track info text, saved with the instance state and reapplied
     * after the dialog lays out; showTrackInfo and refreshTrackInfo reset it to 0 for new info.
     */
    int mTrackInfoScrollY;
    /**
     * The six track info strings are filled by fillTrackInfo, shown by onPrepareDialog and carried
     * across recreation in the saved bundle.
     */
    String mTrackInfoTitle;
    String mTrackInfoAlbum;
    String mTrackInfoArtist;
    String mTrackInfoYear;
    String mTrackInfoShoutcast;
    String mTrackInfoDescription;
    /**
     * Item whose metadata lookup is pending; non-null between the context menu request and
     * showTrackInfo or a cancel, and parcelled into the saved state so a recreated activity knows
     * a lookup was under way.
     */
    AudioItem mGettingTrackInfo;
    /**
     * The running metadata task; cancelled in onDestroy or when the progress dialog is cancelled,
     * and cleared once results arrive.
     */
    TrackInfoTask mTrackInfoTask;
    /**
     * Compared against a live stream's uri by isNewBadHtml: a station whose uri equals this value
     * is shown without fetching metadata. Saved under the key "LastBad7Html", which both save and
     * restore must spell the same way.
     */
    volatile String mLastBadHtml;
    /**
     * True when the track arrays say the playlist must go through the playlist manager (load,
     * expand, save) instead of being built straight from resources; it also gates the save in
     * onStop and the reload in onRestart.
     */
    private boolean mExpandable;
    /**
     * When true, the next service connection or refreshList starts the first track; both paths
     * reset it so this happens at most once.
     */
    private boolean mNeedsListRefresh;
    /**
     * True from onRetainCustomNonConfigurationInstance until the next onPause.
     */
    private boolean mRetainingInstance;
    protected RecyclerView mRecyclerView;
    protected LinearLayoutManager mLayoutManager;
    /**
     * Refresh action item from the options menu; null until the menu is built and whenever
     * mNeedRefreshAction removed the item.
     */
    private MenuItem mRefreshItem;
    /**
     * Records a refresh animation requested before the menu existed, so onCreateOptionsMenu can
     * start it once mRefreshItem is found; it is saved with the instance state.
     */
    private boolean mStartProgressWhenReady;
    /**
     * Keeps the refresh item in the options menu; set only when the playlist is expandable.
     */
    private boolean mNeedRefreshAction;
    /**
     * True while the track info dialog is meant to be visible; saved so a recreated activity
     * reloads at once, and cleared by the dialog's OK button or cancel.
     */
    boolean mShowingTrackInfo;
    /**
     * Playlist shown in the list; it can be replaced by the service's own instance in
     * onServiceConnected or by the manager's shared instance after a load or expand, so other
     * objects may hold the same reference.
     */
    private Playlist mPlaylist;
    private TrackInfoLoader mCacheObserver;
    /**
     * The control views are looked up lazily; onStop and playTrack null some of them so the next
     * access finds the view again.
     */
    private SeekBar mProgressBar;
    private TextView mTimeView;
    private TextView mTotalTimeView;
    private TextView mStatusView;
    private ImageButton mPlayBtn;
    private ImageButton mPauseBtn;
    /**
     * Stays -1 until onCreate fills it from AdGate.getThemeId; the share paths use it for the
     * fallback title text.
     */
    int mLibraryId = -1;
    /**
     * Pending sound request: the code (1 ringtone, 2 notification, 3 alarm) and, in
     * mPendingRingtoneType, the list position of the chosen track. Both at -1 means nothing is
     * pending; they survive the trip to the settings screen or permission prompt and are cleared
     * after the answer.
     */
    private int mPendingRequestCode = -1;
    private int mPendingRingtoneType = -1;
    /**
     * Refreshed from PodcastPreferences on every onStart.
     */
    private PlayerType mAudioType = PlayerType.STREAM;
    /**
     * One Toast reused by showToast, so a quick series of mode changes replaces the text instead
     * of queueing several toasts.
     */
    private Toast toast = null;
    /**
     * Colors for icons and text; applyColorTheme replaces both from the theme or the given color,
     * and the mode indicators use normal for an active mode and tinted for an inactive one.
     */
    private int mColorNormal = -536870913;
    private int mColorTinted = -536870913;
    /**
     * mServiceBound means the audio connection is live; mBindRequested means bindService was
     * called but may not have connected yet. onStart binds only when both are false, and onStop
     * unbinds when either is true.
     */
    private boolean mServiceBound = false;
    private boolean mBindRequested = false;
    /**
     * Flags that decide which entries the per-track context menu and the options menu offer; the
     * handlers check them again before acting.
     */
    private boolean mShowRingtoneItem = true;
    private boolean mShowNotificationItem = true;
    private boolean mShowAlarmItem = true;
    private boolean mShowShareItem = true;
    private boolean mShowShareAction = true;
    /**
     * Visibility the blink timer applies on its next tick; it flips after each tick.
     */
    private boolean mBlinkVisible = false;
    /**
     * Created on the thread that builds the activity, so runnables posted to it run on the main
     * thread, which is where the dialog work in showTrackInfo must happen.
     */
    private final Handler mHandler = new Handler();
    /**
     * Display rotation captured in onCreate.
     */
    private int mDisplayRotationValue = -1;
    /**
     * Track to start once both playlist and service are ready, read from the "AutoPlayTrack" extra
     * on a fresh launch only; onServiceConnected or refreshList consumes it and resets it to -1.
     */
    private int mAutoPlayTrack = -1;

    private ServiceConnection mAudioServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            // The binder carries a reference to the service object, so the activity calls
            // AudioService methods directly instead of through intents; the later null checks
            // cover a reference that yields nothing.
            mAudioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
            mServiceBound = true;
            // Redraws the controls at once from the service's current state, which matters when
            // the service was already playing before this activity appeared.
            refreshPlaybackControls();

            // Paused state means the player is still loading, so blink the time
            if (mAudioService != null && isPlayingThisPlaylist() && mAudioService.getState() == PlaybackState.Paused) {
                startBlink();
            }
            if (mPlaylist != null && mAudioService != null) {
                Playlist playlist = mAudioService.getPlaylist();
                if (playlist != null && playlist.size() != 0) {
                    // When the service already holds a non-empty playlist that isSamePlaylist
                    // matches, the activity adopts the service's instance so both share one
                    // current index and shuffle order, and the adapter is pointed at that instance
                    // too.
                    if (mPlaylist.isSamePlaylist(playlist)) {
                        // Use the instance the service is already playing
                        mPlaylist = playlist;
                        // Every hand-off to the service in this file sets startIndex to 0 and
                        // turns auto resume off in this same order.
                        mAudioService.startIndex = 0;
                        mAudioService.setAutoResume(false);
                        AudioListAdapter adapter = (AudioListAdapter) mRecyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(playlist);
                        }
                    }
                }
                else {
                    mAudioService.setPlaylist(mPlaylist);
                    mAudioService.startIndex = 0;
                    mAudioService.setAutoResume(false);
                }
                // A track requested by the launching intent wins over the plain list refresh;
                // either branch clears mNeedsListRefresh, so at most one playTrack call happens
                // per connection.
                if (mAutoPlayTrack >= 0) {
                    playTrack(mAutoPlayTrack);
                    mAutoPlayTrack = -1;
                    mNeedsListRefresh = false;
                }
                else if (mNeedsListRefresh) {
                    playTrack(0);
                    mNeedsListRefresh = false;
                }
            }
            // Indicators are redrawn here because getShuffleMode and getRepeatMode can fall back
            // to the service once it is connected.
            updateModeIndicators();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared; mAudioService keeps its reference, so code that checks it
            // for null can still reach the service object.
            mServiceBound = false;
        }
    };

    private ServiceConnection mCacheServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            // Points the cache service at the shared "audio_cache.dat" record file and folds the
            // per-activity "Audio619340_cache.dat" file into it before the sync task reads any
            // records.
            mCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            mCacheServiceBound = true;
            mCacheService.setCurrentFile("audio_cache.dat");
            mCacheService.mergeAndDelete("Audio619340_cache.dat");
            // A new sync task per connection; the task reads the activity's fields directly, so it
            // needs the activity reference before execute.
            mCacheSyncTask = new CacheSyncTask();
            mCacheSyncTask.activity = Audio619340.this;
            mCacheSyncTask.execute();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // mCacheService itself is kept, so later calls that only check it for null still reach
            // the old service object.
            mCacheServiceBound = false;
            mCacheObserver = null;
        }
    };

    // Toggles visibility of the current time while the player is paused
    private BlinkTimer mBlinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            // Each tick shows the time view if the flag says visible and hides it otherwise, then
            // flips the flag; starting from false, the first tick hides the time, the second shows
            // it, and so on.
            if (mTimeView != null) {
                if (mBlinkVisible) {
                    mTimeView.setVisibility(View.VISIBLE);
                }
                else {
                    mTimeView.setVisibility(View.INVISIBLE);
                }
                mBlinkVisible = !mBlinkVisible;
            }
        }
    });

    // Updates the seek bar once a second while playing
    private Runnable mProgressRunnable = new Runnable() {
        @Override
        public final void run() {
            // Runs on the main thread via the seek bar's message queue; it reschedules itself one
            // second later only while the service reports playing, so a pause or stop ends the
            // chain by itself.
            if (mAudioService != null) {
                if (mProgressBar != null) {
                    int position = mAudioService.getPosition();
                    // The service reports -1 when it has no position yet; the time text then shows
                    // "0:00" instead of a formatted -1.
                    if (position != -1) {
                        mProgressBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    }
                    else {
                        mProgressBar.setProgress(position);
                        setCurrentTimeText("0:00");
                    }
                    if (mAudioService.isPlaying()) {
                        mProgressBar.postDelayed(mProgressRunnable, 1000L);
                    }
                }
            }
        }
    };

    // End Field Section
    // Start Activity Lifecycle Section
    
    @Override
    protected final void setContentLayout() {
        // Supplies the audio_main layout to the base class, which decides when to call it.
        setContentView(R.layout.audio_main);
    }
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Initialize local broadcast manager
        mBroadcastManager = LocalBroadcastManager.getInstance(this);
        setActivityTitle(R.string.Audio619340_activity_title);

        // Inflate controls
        ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
        // The controls layout replaces the ViewStub; setting the inflated id to NO_ID keeps
        // whatever id the inflated root declares, and if inflation yields nothing the stub is
        // hidden instead.
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(View.NO_ID);
            View inflated = stub.inflate();
            if (inflated == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // Set listeners for music controls
        if (mPlayBtn == null) {
            mPlayBtn = (ImageButton)findViewById(R.id.play);
        }
        if (mPlayBtn != null) {
            mPlayBtn.setOnClickListener(this);
        }
        if (mPauseBtn == null) {
            mPauseBtn = (ImageButton)findViewById(R.id.pause);
        }
        if (mPauseBtn != null) {
            mPauseBtn.setOnClickListener(this);
        }
        ImageButton prevBtn = (ImageButton)findViewById(R.id.prev);
        if (prevBtn != null) {
            prevBtn.setOnClickListener(this);
        }
        ImageButton nextBtn = (ImageButton)findViewById(R.id.next);
        if (nextBtn != null) {
            nextBtn.setOnClickListener(this);
        }

        ImageButton shuffleIndicator = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            shuffleIndicator.setOnClickListener(this);
        }
        ImageButton repeatIndicator = (ImageButton)findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            repeatIndicator.setOnClickListener(this);
        }

        // Set up recycler view
        mRecyclerView = (RecyclerView)findViewById(R.id.recycler);
        // The list's size does not change with its contents, letting RecyclerView skip
        // re-measuring itself on data changes.
        mRecyclerView.setHasFixedSize(true);
        mLayoutManager = new LinearLayoutManager(this);
        mRecyclerView.setLayoutManager(mLayoutManager);

        // Only filled when still at its initial -1.
        if (mLibraryId == -1) {
            mLibraryId = AdGate.getThemeId(this);
        }

        // Check if earlier instance exists
        boolean savedStateRestored;
        if (savedInstanceState != null) {
            // savedStateRestored becomes true if the track info dialog was showing or a metadata
            // lookup was pending; the expandable branch below then loads with a maximum age of 0
            // instead of a day.
            savedStateRestored = savedInstanceState.getBoolean("ShowingTrackInfo");
            mShowingTrackInfo = savedStateRestored;
            // The key here must match the one written in onSaveInstanceState.
            mLastBadHtml = savedInstanceState.getString("LastBad7Html");
            mGettingTrackInfo = savedInstanceState.getParcelable("GettingTrackInfo");
            if (mGettingTrackInfo != null) {
                savedStateRestored = true;
            }
            mTrackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            mTrackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            mTrackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            mTrackInfoYear = savedInstanceState.getString("TrackInfoYear");
            mTrackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            mTrackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            mTrackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            mSaveStatusText = savedInstanceState.getString("StatusText");
            // Restored status text is written to the title view at once; setTrackTitle also stores
            // it back in mSaveStatusText.
            if (mSaveStatusText != null) {
                setTrackTitle(mSaveStatusText);
            }
            mStartProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            mNeedRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            mExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        else {
            savedStateRestored = false;
        }

        // Get intent parameters
        Intent intent = getIntent();
        // The auto-play extra is read only on a fresh launch, so a recreation after rotation,
        // which has a saved bundle, does not start the track again.
        if (intent != null && savedInstanceState == null) {
            mAutoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        // Always cleared here, so no list refresh is requested from onCreate itself.
        mNeedsListRefresh = false;
        // Starts playlist work only when the manager is not already loading or expanding;
        // otherwise the running job's broadcast delivers the playlist later.
        if (!Audio619340_PlaylistManager.isLoadingOrExpanding(this)) {

            // Check if playlist is expandable
            mExpandable = Playlist.isExpandable(this, 
                R.array.Audio619340_track_types,
                R.array.Audio619340_track_files);
            // Expandable playlists are requested from the manager asynchronously, and the refresh
            // menu item is enabled for them.
            if (mExpandable) {
                // Force menu rebuild in case options menu was already built
                mNeedRefreshAction = true;

                // 24 hours
                long loadIfOlderThanMillis = 1000 * 60 * 60 * 24;
                // A restored dialog or pending lookup passes 0 as the maximum age instead of one
                // day.
                if (mShowingTrackInfo || savedStateRestored) {
                    loadIfOlderThanMillis = 0L;
                }
                loadPlaylist(loadIfOlderThanMillis);
            }
            else {

                // Load static tracks from resources
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.id = "Audio619340/playlist_2";
                Playlist.PlaylistExpander trackExpander = expander.addTracks(this, 
                    R.array.Audio619340_track_files,
                    R.array.Audio619340_track_titles, 
                    R.array.Audio619340_track_descriptions,
                    R.array.Audio619340_track_types);
                trackExpander.expandMode = Playlist.ExpandMode.AUTOMATIC;

                // Set shuffle mode to global preference
                trackExpander.shuffleMode = getShuffleMode();
                trackExpander.repeatMode = getRepeatMode();
                trackExpander.ownerClass = getClass().getName();

                mPlaylist = trackExpander.build();
                refreshList();
            }
        }
        else {

            // If playlist is still loading or expanding then restore mExpandable
            // from saved instance state or calculate it from track res arrays
            if (savedInstanceState == null) {
                // Both fields get the same value from the track arrays; with a saved bundle they
                // were already restored above.
                mNeedRefreshAction = mExpandable = Playlist.isExpandable(this, 
                    R.array.Audio619340_track_types,
                    R.array.Audio619340_track_files);
            }

            // If expanding then show progress indicator
            if (Audio619340_PlaylistManager.isExpanding(this)) {
                // The PLAYLIST_EXPANDED or ERROR_EXPANDING broadcast stops this animation.
                startRefreshAnimation();
            }
        }

        // Route hardware volume button events to media stream
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Display ad
        AdManager.loadContentAd(this, 
            (LinearLayout)findViewById(R.id.contentAdLayout));

        // Make note of screen rotation
        Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            mDisplayRotationValue = display.getRotation();
        }

        // Apply default color theme
        applyColorTheme(-1);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    public void onPause() {
        super.onPause();

        // Save position of first (top-most) item
        saveListPosition();
        // Reset on every pause; it is only true when a retain call came after the last pause.
        mRetainingInstance = false;
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Set before delegating so the flag is already true when the configuration change
        // proceeds.
        mRetainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Only a pending lookup is parcelled; restore reads null for the key otherwise.
        if (mGettingTrackInfo != null) {
            outState.putParcelable("GettingTrackInfo", mGettingTrackInfo);
        }
        outState.putString("LastBad7Html", mLastBadHtml);
        outState.putBoolean("ShowingTrackInfo", mShowingTrackInfo);
        // The scroll offset is captured only while the dialog is showing and its view exists;
        // otherwise it is not written and restore falls back to 0.
        if (mShowingTrackInfo && mTrackInfoView != null) {
            View scrollView = mTrackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                mTrackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", mTrackInfoScrollY);
            }
        }
        // Null strings are saved as well; restore then reads them back as null.
        outState.putString("TrackInfoTitle", mTrackInfoTitle);
        outState.putString("TrackInfoAlbum", mTrackInfoAlbum);
        outState.putString("TrackInfoArtist", mTrackInfoArtist);
        outState.putString("TrackInfoYear", mTrackInfoYear);
        outState.putString("TrackInfoShoutcast", mTrackInfoShoutcast);
        outState.putString("TrackInfoDescription", mTrackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", mStartProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", mNeedRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", mExpandable);
        outState.putString("StatusText", mSaveStatusText);
    }

    @Override
    public void onStart() {
        super.onStart();

        // Read radio prefs for preferred stream
        mAudioType = PodcastPreferences.getPlayerType(this);
        
        // Start player service
        if (!mServiceBound && !mBindRequested) {
            // Connect to existing service
            mBindRequested = true;

            // Start audio service
            Intent serviceIntent = new Intent("com.belnorex.bible.king.james.audio.action.START", null, this, AudioService.class);
            serviceIntent.putExtra("com.belnorex.bible.king.james.extra.PLAYER_TYPE", 0);
            // BIND_AUTO_CREATE creates the service if it is not running; the connection callback
            // fills mAudioService.
            bindService(serviceIntent, mAudioServiceConnection, Context.BIND_AUTO_CREATE);
        }
        // Cache service is bound on each start until its connection callback sets
        // mCacheServiceBound.
        if (!mCacheServiceBound) {
            bindService(new Intent(this, AudioCacheService.class), mCacheServiceConnection, Context.BIND_AUTO_CREATE);
        }

        // Register so we know when player state changes
        if (mAudioServiceReceiver == null) {
            IntentFilter audioIntentFilter = new IntentFilter("com.belnorex.bible.king.james.broadcast.STATE_CHANGED");
            audioIntentFilter.addAction("com.belnorex.bible.king.james.broadcast.NOW_PLAYING_TEXT_CHANGED");
            audioIntentFilter.addAction("com.belnorex.bible.king.james.broadcast.POSITION_CHANGED");
            audioIntentFilter.addAction("com.belnorex.bible.king.james.broadcast.TRACK_CHANGED");
            audioIntentFilter.addAction("com.belnorex.bible.king.james.broadcast.ERROR");
            audioIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            // Want to receive broadcast intents, set filter and receiver
            mAudioServiceReceiver = new AudioServiceReceiver();
            if (mAudioServiceReceiver != null) {
                mBroadcastManager.registerReceiver(mAudioServiceReceiver, audioIntentFilter);
            }
        }

        // Register to receive ringtone set broadcast intents
        if (mRingtoneReceiver == null) {	
            // Ringtone results come from SetRingtoneService after setTrackAs starts it.
            IntentFilter ringtoneFilter = new IntentFilter("com.belnorex.bible.king.james.SetRingtoneService.RINGTONE_SET");
            ringtoneFilter.addAction("com.belnorex.bible.king.james.SetRingtoneService.ERROR");
            ringtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);

            // Want to receive broadcast intents, set filter and receiver
            mRingtoneReceiver = new SetRingtoneReceiver();
            if (mRingtoneReceiver != null) {
                mBroadcastManager.registerReceiver(mRingtoneReceiver, ringtoneFilter);
            }
        }

        // Register to receive playlist manager broadcasts
        if (mPlaylistReceiver == null) {
            // Playlist manager results for load, expand, save and errors; PlaylistManagerReceiver
            // swaps mPlaylist on load and expand.
            IntentFilter playlistFilter = new IntentFilter("com.belnorex.bible.king.james.Audio619340.PlaylistManager.broadcast.PLAYLIST_LOADED");
            playlistFilter.addAction("com.belnorex.bible.king.james.Audio619340.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistFilter.addAction("com.belnorex.bible.king.james.Audio619340.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistFilter.addAction("com.belnorex.bible.king.james.Audio619340.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistFilter.addAction("com.belnorex.bible.king.james.Audio619340.PlaylistManager.broadcast.ERROR");
            playlistFilter.addCategory(Intent.CATEGORY_DEFAULT);

            // Want to receive broadcast intents, set filter and receiver
            mPlaylistReceiver = new PlaylistManagerReceiver();
            if (mPlaylistReceiver != null) {
                mBroadcastManager.registerReceiver(mPlaylistReceiver, playlistFilter);
            }
        }
        
        // mAudioService keeps its reference from an earlier connection, so after a restart this
        // can already reflect the service; on a first start it shows the idle state until
        // onServiceConnected calls it again.
        refreshPlaybackControls();
    }

    @Override
    public void onStop() {
        super.onStop();

        // Expandable playlists are written back through the manager unless it is already saving or
        // expanding, in which case the running job owns the playlist.
        if (mExpandable && !Audio619340_PlaylistManager.isSavingOrExpanding(this)) {
            // Save playlist to internal storage
            requestPlaylistSave();
        }

        // The sync task reads activity fields, so it is cancelled before the services are unbound.
        if (mCacheSyncTask != null) {
            mCacheSyncTask.cancel(true);
            mCacheSyncTask = null;
        }

        // Disconnect from player service; playback continues after exit
        if (mServiceBound || mBindRequested) {
            // Playback continues because the service was started with intents, not only bound; the
            // flags are reset so onStart binds again.
            unbindService(mAudioServiceConnection);
            mServiceBound = false;
            mBindRequested = false;
        }
        if (mCacheServiceBound) {
            unbindService(mCacheServiceConnection);
            mCacheServiceBound = false;
        }

        // Stop receiving state change and notification intents
        if (mAudioServiceReceiver != null) {
            // Receivers are nulled after unregistering so the checks in onStart register fresh
            // ones.
            mBroadcastManager.unregisterReceiver(mAudioServiceReceiver);
            mAudioServiceReceiver = null;
        }

        // Stop receiving ringtone set notification
        if (mRingtoneReceiver != null) {
            mBroadcastManager.unregisterReceiver(mRingtoneReceiver);
            mRingtoneReceiver = null;
        }

        // Unregister playlist receiver
        if (mPlaylistReceiver != null) {
            mBroadcastManager.unregisterReceiver(mPlaylistReceiver);
            mPlaylistReceiver = null;
        }
        
        // Stops the blink and leaves the time visible.
        resetBlink();

        // Cached views are dropped so refreshPlaybackControls and setTrackTitle look them up
        // again.
        mStatusView = null;
        mProgressBar = null;
        // Collapses the refresh action; onRestart re-expands if the manager reports the playlist
        // as expanded.
        stopRefreshAnimation();
    }

    @Override
    public void onDestroy() {
        // A lookup still running would post results to a destroyed activity, so it is cancelled
        // and the pending item cleared.
        if (mTrackInfoTask != null) {
            mTrackInfoTask.cancel(true);
            mTrackInfoTask = null;
        }
        mGettingTrackInfo = null;

        mAudioService = null;
        super.onDestroy();
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Only expandable playlists are re-checked on return: EXPANDED triggers a fresh expand,
        // SAVED loads the file if younger than one day, and any other status leaves the current
        // list.
        if (mExpandable) {
            AdManager.refresh();

            PlaylistStatus status = Audio619340_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED) {
                // One day = 86400000 milliseconds
                loadPlaylist(1000L * 60 * 60 * 24);
            }
        }
    }

    // End Activity Lifecycle Section
    // Start Activity Result Section
    
    @Override
    public void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        switch (requestCode) {
            // 50 is the request code requestWriteSettings uses for the system write-settings
            // screen; on return the sound request is retried if permission was granted and both
            // pending values are still set, otherwise they are cleared.
            case 50:
                if (canWriteSettings()) {
                    if (mPendingRequestCode != -1 && mPendingRingtoneType != -1) {
                        setAsSoundWithPermission(mPendingRequestCode, mPendingRingtoneType);
                    }
                }
                else {
                    mPendingRequestCode = -1;
                    mPendingRingtoneType = -1;
                }
                break;
            default:
                break;
        }
        // Always delegates so other request codes reach the base class.
        super.onActivityResult(requestCode, resultCode, data);
    }
    
    // End Activity Result Section
    // Start Option Menu Section

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        // The share item is pinned to the action bar with its icon when sharing is enabled, and
        // removed otherwise.
        if (mShowShareAction) {
            // Set up share menu item
            MenuItem shareMenuItem = menu.findItem(R.id.share);
            if (shareMenuItem != null) {
                shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareMenuItem != null) {
                    shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else {
            menu.removeItem(R.id.share);
        }

        // The refresh item is kept only for expandable playlists; an animation requested before
        // the menu existed starts here, once mRefreshItem is known.
        if (mNeedRefreshAction) {
            mRefreshItem = menu.findItem(R.id.refresh);
            if (mStartProgressWhenReady) {
                startRefreshAnimation();
            }
        }
        else {
            mRefreshItem = null;
            menu.removeItem(R.id.refresh);
        }
        // Delegates to the base class's createOptionsMenu with the same inflater.
        return super.createOptionsMenu(inflater, menu);
    }
    
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // The shuffle submenu checks "off" for SEQUENTIAL and "on" for any other mode.
        MenuItem shuffleMenuItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleMenuItem != null) {
            SubMenu shuffleSubMenu = shuffleMenuItem.getSubMenu();
            if (shuffleSubMenu != null) {
                // Show correct check box
                ShuffleMode shuffleMode = getShuffleMode();
                MenuItem initialSongMenuItem = 
                    shuffleMode == ShuffleMode.SEQUENTIAL ?
                    shuffleSubMenu.findItem(R.id.shuffle_mode_off) :
                    shuffleSubMenu.findItem(R.id.shuffle_mode_on);
                if (initialSongMenuItem != null) {
                    initialSongMenuItem.setChecked(true);
                }
            }
        }
        MenuItem repeatMenuItem = menu.findItem(R.id.repeat_mode);
        if (repeatMenuItem != null) {
            SubMenu repeatSubMenu = repeatMenuItem.getSubMenu();
            if (repeatSubMenu != null) {
                // Show correct check box
                RepeatMode repeatMode = getRepeatMode();
                // Defaults to "off" so an unexpected mode still checks one entry; ONE_TRACK maps
                // to single and ALL_TRACKS to all.
                int subMenuId = R.id.repeat_mode_off;
                switch (repeatMode) {
                    case ONE_TRACK:
                        {
                            subMenuId = R.id.repeat_mode_single;
                        }
                        break;
                    case ALL_TRACKS:
                        {
                            subMenuId = R.id.repeat_mode_all;
                        }
                        break;
                    default:
                        break;
                }
                MenuItem repeatSubMenuItem = repeatSubMenu.findItem(subMenuId);
                if (repeatSubMenuItem != null) {
                    repeatSubMenuItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = false;
        switch (item.getItemId()) {
            // Always reports that there is no current track.
            case R.id.goto_current_track:
                {
                    Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                    result = true;
                }
                break;
            case R.id.refresh:
                {
                    // Saves the scroll position before a refresh replaces the list, so refreshList
                    // can scroll back to the same row.
                    saveListPosition();
                    expandPlaylist();
                    Analytics.trackEvent("Audio", "Refresh", "Audio619340");
                    Analytics.logEvent("Audio", "Refresh", null);
                    result = true;
                }
                break;
            case R.id.repeat_mode_all:
                // Repeat choices need a playlist; without one the result stays false and the base
                // class handles the item.
                if (mPlaylist != null) {
                    setRepeatMode(RepeatMode.ALL_TRACKS, null);
                    result = true;
                }
                break;
            case R.id.repeat_mode_off:
                if (mPlaylist != null) {
                    setRepeatMode(RepeatMode.OFF, null);
                    result = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (mPlaylist != null) {
                    setRepeatMode(RepeatMode.ONE_TRACK, null);
                    result = true;
                }
                break;
            case R.id.share:
                {
                    // Share text is built in order: the service's now-playing text unless empty or
                    // the no_track placeholder, then a remote item's uri after a space; otherwise
                    // the local current item via buildListeningText; and if still empty, the app
                    // title. Example: now playing "X" for a remote item with uri "u" gives the
                    // listening_to text for "X" followed by " u".
                    String shareText = "";
                    if (mAudioService != null && mAudioService.hasTrack()) {
                        // Get playing track text and any now playing text from station
                        String nowPlayingText = mAudioService.getNowPlayingText();
                        if (nowPlayingText != null && 
                            nowPlayingText.length() > 0 && 
                            !nowPlayingText.equals(getString(R.string.no_track))) {
                            shareText = getString(R.string.listening_to, nowPlayingText);
                        }

                        // Append the track link if any
                        AudioItem audioItem = mAudioService.getCurrentItem();
                        if (audioItem != null && audioItem.isRemote()) {
                            if (shareText.length() > 0) {
                                shareText += " ";
                            }
                            shareText += audioItem.uri;
                        }
                    }
                    else if (mPlaylist != null && mPlaylist.getCurrentIndex() != -1) {
                        shareText = buildListeningText(mPlaylist.getCurrentItem());
                    }
                    
                    if (shareText.length() == 0) {
                        shareText = getString(R.string.listening_to, AdGate.getTitle(this, mLibraryId));
                    }
                    Intent shareIntent = new Intent(Intent.ACTION_SEND);
                    shareIntent.setType("text/plain");
                    shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                    startActivity(shareIntent);
                    result = true;
                }
                break;
            case R.id.shuffle_mode_off:
                // Shuffle items leave result false, so super.onOptionsItemSelected also runs for
                // them.
                setShuffleMode(ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(ShuffleMode.SHUFFLE, null);
                break;
            case R.id.stop:
                {
                    // Stop player
                    if (mAudioService != null) {
                        Intent intent = new Intent(mAudioService.getStopAction(), null,
                            this, mAudioService.getClass());
                        startService(intent);
                    }
                    result = true;
                }
                break;
            default:
                break;
        }
                
        return result || super.onOptionsItemSelected(item);
    }

    // End Option Menu Section
    // Start Context Menu Section

    // Build context menu for specific playlist item
    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int itemPosition) {
        // Groups carry the action (6 info, 1 ringtone, 2 notification, 3 alarm, 4 share) and the
        // item id carries the list position, which onContextItemSelected reads back. Nothing is
        // added for an invalid position, and the ringtone entry needs telephony.
        if (mPlaylist != null && mPlaylist.isValidIndex(itemPosition)) {
            AudioItem item = mPlaylist.getItem(itemPosition);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, itemPosition, 0, R.string.audio_context_menu_track_info);
            }
            else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (mShowRingtoneItem && hasTelephony()) {
                menu.add(1, itemPosition, 0, R.string.audio_context_menu_ringtone);
            }
            if (mShowNotificationItem) {
                menu.add(2, itemPosition, 0, R.string.audio_context_menu_notification_sound);
            }
            if (mShowAlarmItem) {
                menu.add(3, itemPosition, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (mShowShareItem) {
                menu.add(4, itemPosition, 0, R.string.audio_context_menu_share);
            }
        }
    }

    // Handles selections from the track context menu; the item id is the list position
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // Item id -1 carries no list position, so the base class handles it.
        int selectedListItem = item.getItemId();
        if (selectedListItem == -1) {
            return super.onContextItemSelected(item);
        }
        switch (item.getGroupId()) {
            // For sound types the group doubles as the request code and the list position is
            // passed along; without write-settings permission the system settings screen is
            // requested first.
            case 1:
                {
                    if (mShowRingtoneItem) {
                        if (canWriteSettings()) {
                            setAsSoundWithPermission(1, selectedListItem);
                        }
                        else {
                            requestWriteSettings(1, selectedListItem);
                        }
                    }
                }
                break;
            case 2:
                {
                    if (mShowNotificationItem) {
                        if (canWriteSettings()) {
                            setAsSoundWithPermission(2, selectedListItem);
                        }
                        else {
                            requestWriteSettings(2, selectedListItem);
                        }
                    }
                }
                break;
            case 3:
                {
                    if (mShowAlarmItem) {
                        if (canWriteSettings()) {
                            setAsSoundWithPermission(3, selectedListItem);
                        }
                        else {
                            requestWriteSettings(3, selectedListItem);
                        }
                    }
                }
                break;
            // The item is stored before showDialog(3); onPrepareDialog for that id reads it and
            // starts the metadata lookup.
            case 6:
                {
                    // Show track info
                    if (mPlaylist != null) {
                        AudioItem audioItem = mPlaylist.getItem(selectedListItem);
                        if (audioItem != null) {
                            mGettingTrackInfo = audioItem;
                            showDialog(3);
                        }
                    }
                }
                break;
            case 4:
                {
                    // Shares the track's listening text, or the app title when that is empty; a
                    // missing item or playlist shows a toast instead of starting a share.
                    if (mShowShareItem) {
                        Intent shareIntent = null;
                        if (mPlaylist != null) {
                            AudioItem audioItem = mPlaylist.getItem(selectedListItem);
                            if (audioItem != null) {
                                String shareText = buildListeningText(audioItem);
                                if (shareText.length() == 0) {
                                    shareText = getString(R.string.listening_to, AdGate.getTitle(this, mLibraryId));
                                }
                                shareIntent = new Intent(Intent.ACTION_SEND);
                                shareIntent.setType("text/plain");
                                shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                            }
                            else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        }
                        else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                        if (shareIntent != null) {
                            startActivity(shareIntent);
                        }
                    }
                }
                break;
            case 11:
                {
                    if (mPlaylist != null) {
                        AudioItem audioItem = mPlaylist.getItem(selectedListItem);
                        if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                            // Unique request codes keep this PendingIntent and the nested load
                            // intent below from matching each other or earlier ones, since
                            // PendingIntents with equal intents and request codes are reused.
                            int requestCode = IdGenerator.next();

                            // Pending intent that will start AudioService when download completes
                            Playlist playlist = mPlaylist;
                            String trackName = audioItem.title;
                            Intent audioIntent = new Intent("com.belnorex.bible.king.james.audio.action.PLAY", null, this, AudioService.class);
                            audioIntent.putExtra("com.belnorex.bible.king.james.extra.TRACK_INDEX", selectedListItem);
                            audioIntent.putExtra("com.belnorex.bible.king.james.extra.PLAYER_TYPE", 0);
                            if (playlist != null) {
                                audioIntent.putExtra("com.belnorex.bible.king.james.extra.PLAYLIST_ID", playlist.id);
                            }
                            audioIntent.putExtra("com.belnorex.bible.king.james.extra.PLAYLIST_MANAGER_PREFIX", 
                                Audio619340_PlaylistManager.getActionPrefix());
                            if (trackName != null && !trackName.isEmpty()) {
                                audioIntent.putExtra("com.belnorex.bible.king.james.extra.TITLE", trackName);
                            }

                            // Add intent to load playlist since the playlist manager is tied to this activity
                            Intent loadIntent = Audio619340_PlaylistManager.createLoadIntent(this, "Audio619340_playlist.json");
                            audioIntent.putExtra("com.belnorex.bible.king.james.extra.PLAYLIST_LOAD_INTENT", 
                                PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));

                            PendingIntent pendingIntent = PendingIntent.getService(this, requestCode, audioIntent, 0);
                            if (pendingIntent != null) {
                                // With the cache service bound the download starts directly;
                                // otherwise a DOWNLOAD intent starts the service and carries the
                                // autoplay PendingIntent.
                                if (mCacheService != null) {
                                    mCacheService.startDownload(audioItem.uri, false, true, pendingIntent);
                                }
                                else {

                                    // Download and play after starting service
                                    Intent request = new Intent("com.belnorex.bible.king.james.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                    request.putExtra("com.belnorex.bible.king.james.extra.FROM_URI", audioItem.uri);
                                    request.putExtra("com.belnorex.bible.king.james.extra.AUTOPLAY", true);
                                    request.putExtra("com.belnorex.bible.king.james.extra.AUTOPLAY_INTENT", pendingIntent);
                                    startService(request);
                                }
                                Analytics.trackEvent("Audio", "Play", "Audio619340");
                            }
                            else {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                }
                break;
            case 12:
                {
                    // Downloads without autoplay; live streams and items that are not downloadable
                    // are skipped.
                    if (mPlaylist != null) {
                        AudioItem audioItem = mPlaylist.getItem(selectedListItem);
                        if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                            if (mCacheService == null) {

                                // Start download but don't autoplay
                                Intent request = new Intent("com.belnorex.bible.king.james.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                request.putExtra("com.belnorex.bible.king.james.extra.FROM_URI", audioItem.uri);
                                request.putExtra("com.belnorex.bible.king.james.extra.AUTOPLAY", false);
                                startService(request);
                            }
                            else {
                                mCacheService.download(audioItem.uri);
                            }
                        }
                    }
                }
                break;
            case 13:
                {
                    // Cancelling needs a bound cache service; without one nothing happens.
                    if (mPlaylist != null && mCacheService != null) {
                        AudioItem audioItem = mPlaylist.getItem(selectedListItem);
                        if (audioItem != null) {
                            mCacheService.cancelDownload(audioItem.uri);
                        }
                    }
                }
                break;
            case 14:
            case 15:
                {
                    // Groups 14 and 15 both start the selected track.
                    playTrack(selectedListItem);
                    Analytics.trackEvent("Audio", "Play", "Audio619340");
                }
                break;
            case 16:
                {
                    // Pause acts only when the service is playing this playlist and the selected
                    // row is its current track.
                    if (mAudioService != null &&
                        mPlaylist != null &&
                        mPlaylist.isSamePlaylist(mAudioService.getPlaylist()) &&
                        mPlaylist.isCurrentIndex(selectedListItem)) {
                        mAudioService.startIndex = 0;
                        mAudioService.setAutoResume(false);

                        // Pause player
                        startService(new Intent(mAudioService.getPauseAction(), null,
                            this, mAudioService.getClass()));
                    }
                }
                break;
            case 17:
                {
                    // Stop uses the same guard as pause.
                    if (mAudioService != null &&
                        mPlaylist != null &&
                        mPlaylist.isSamePlaylist(mAudioService.getPlaylist()) &&
                        mPlaylist.isCurrentIndex(selectedListItem)) {
                        mAudioService.startIndex = 0;
                        mAudioService.setAutoResume(false);

                        // Stop player
                        startService(new Intent(mAudioService.getStopAction(), null,
                            this, mAudioService.getClass()));
                    }
                }
                break;
            case 18:
                {
                    // Clearing the cached size of the current track also seeks it back to 0; other
                    // rows only need the cache service. The adapter redraw runs only when
                    // something changed.
                    if (mAudioService != null && mPlaylist != null) {
                        boolean needsIteratorUpdate = false;
                        if (mPlaylist.isSamePlaylist(mAudioService.getPlaylist()) &&
                            mPlaylist.isCurrentIndex(selectedListItem)) {
                            mAudioService.startIndex = 0;
                            mAudioService.setAutoResume(false);
                            mAudioService.seekTo(0);
                            if (mCacheService != null) {
                                mCacheService.setItemSize(mPlaylist.getUri(selectedListItem), 0);
                            }
                            needsIteratorUpdate = true;
                        }
                        else if (mCacheService != null) {
                            mCacheService.setItemSize(mPlaylist.getUri(selectedListItem), 0);
                            needsIteratorUpdate = true;
                        }

                        if (needsIteratorUpdate) {
                            // Update UI so user sees item is not cached
                            RecyclerView.Adapter adapter = mRecyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                }
                break;
            case 19:
                {
                    if (mPlaylist != null) {
                        AudioItem audioItem = mPlaylist.getItem(selectedListItem);
                        if (audioItem != null) {
                            // Deletion goes through a DELETE intent when the cache service is not
                            // bound, otherwise directly.
                            if (mCacheService == null) {

                                // Remove audio item from cache
                                Intent request = new Intent("com.belnorex.bible.king.james.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                request.putExtra("com.belnorex.bible.king.james.extra.FROM_URI", audioItem.uri);
                                startService(request);
                            }
                            else {
                                mCacheService.deleteItem(audioItem.uri);
                            }
                        }
                    }
                }
                break;
            default:
                return super.onContextItemSelected(item);
        }
        // Every handled group reports the selection as consumed.
        return true;
    }
    
    // End Context Menu Section
    // Start OnClickListener Section

    @Override
    public void onClick(View v) {
        if (v != null) {
            int id = v.getId();
            if (id == R.id.play) {
                // The activity's playlist is handed over before the play intent, and the start
                // index is its current index or 0 without a playlist; the UI updates later from
                // the service's broadcasts.
                if (mAudioService != null) {
                    mAudioService.setPlaylist(mPlaylist);
                    mAudioService.startIndex = 0;

                    // Start audio service with intent to begin playing
                    Intent intent = new Intent(mAudioService.getPlayAction(), null,
                            this, mAudioService.getClass());
                    intent.putExtra("com.belnorex.bible.king.james.extra.TRACK_INDEX", (mPlaylist != null) ? mPlaylist.getCurrentIndex() : 0);
                    intent.putExtra("com.belnorex.bible.king.james.extra.PLAYER_TYPE", 0);
                    startService(intent);

                    Analytics.trackEvent("Audio", "Play", "Audio619340");
                }
            }
            else if (id == R.id.pause) {
                if (mAudioService != null) {

                    // Pause player
                    startService(new Intent(mAudioService.getPauseAction(), null,
                        this, mAudioService.getClass()));
                }
            }
            else if (id == R.id.stop) {
                if (mAudioService != null) {

                    // Stop player
                    startService(new Intent(mAudioService.getStopAction(), null,
                        this, mAudioService.getClass()));
                }
            }
            else if (id == R.id.prev) {
                // When the service plays this list the skip goes to the service; otherwise only
                // the local cursor moves and the adapter redraws so the highlight follows it.
                if (isPlayingThisPlaylist()) {
                    // Skip player to previous track
                    startService(new Intent(mAudioService.getPreviousAction(), null, this, mAudioService.getClass()));
                }
                else if (mPlaylist != null) {
                    mPlaylist.previous();

                    // Force adapter to redraw so highlight appears on correct item
                    RecyclerView.Adapter adapter = mRecyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
            else if (id == R.id.next) {
                if (isPlayingThisPlaylist()) {
                    // Skip player to next track
                    startService(new Intent(mAudioService.getNextAction(), null, this, mAudioService.getClass()));
                }
                else if (mPlaylist != null) {
                    mPlaylist.next(Playlist.AdvanceReason.MANUAL);

                    // Force adapter to redraw so highlight appears on correct item
                    RecyclerView.Adapter adapter = mRecyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
            else if (id == R.id.indicator_shuffle) {
                // Toggles between SEQUENTIAL and SHUFFLE; any mode other than SEQUENTIAL counts as
                // on and switches to sequential.
                if (getShuffleMode() == ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                }
                else {
                    setShuffleMode(ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            }
            else if (id == R.id.indicator_repeat) {
                // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, with a toast naming
                // the new mode.
                RepeatMode repeatMode = getRepeatMode();
                switch (repeatMode) {
                    case OFF:
                        setRepeatMode(RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        setRepeatMode(RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                    default:
                        break;
                }
            }
        }
    }

    // End OnClickListener Section
    // Start Interface Listener Section

    @Override
    public void onItemClick(int position) {
        // Negative positions, such as RecyclerView.NO_POSITION (-1), are ignored.
        if (position < 0) {
            return;
        }

        // Start playing selected track
        playTrack(position);
        
        Analytics.trackEvent("Audio", "Play", "Audio619340");
    }
    
    // End Interface Listener Section
    // Start Audio Player Control Section
    
    // Refresh player controls to match state of audio service
    private void refreshPlaybackControls() {
        // The seek bar is looked up on every call because onStop drops the reference.
        mProgressBar = (SeekBar)findViewById(R.id.seekbar);
        if (mProgressBar != null) {
            // Full controls only when the service plays this activity's playlist; otherwise the
            // bar is disabled and everything resets to the idle state below.
            if (mAudioService != null && isPlayingThisPlaylist()) {
                mProgressBar.setEnabled(true);

                if (mAudioService.hasTrack()) {
        
                    // Set progress bar maximum to track duration
                    mProgressBar.setMax(mAudioService.getDuration());
        
                    // Show currently playing track name unless status text is set
                    if (mStatusView == null || 
                        mSaveStatusText == null ||
                        mSaveStatusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(mAudioService.getNowPlayingText());
                    }
        
                    // Move to current position
                    int currentPosition = mAudioService.getPosition();
                    String currentTime;
                    // A position of -1 means none is known yet; the bar and time then show zero.
                    if (currentPosition != -1) {
                        mProgressBar.setProgress(currentPosition);
                        currentTime = TimeFormatter.format(currentPosition);
                    }
                    else {
                        mProgressBar.setProgress(0);
                        currentTime = "0:00";
                    }
                    setCurrentTimeText(currentTime);
        
                    // Set total duration
                    int duration = mAudioService.getDuration();
                    setTotalTime(duration != -1 ? TimeFormatter.format(duration) : "0:00");

                    // If playing then update progress periodically
                    if (mAudioService.isPlaying()) {
                        // Starts the once-a-second progress updates, which stop themselves when
                        // playback stops.
                        mProgressBar.postDelayed(mProgressRunnable, 1000L);
                    }
                }
                else {
                    mProgressBar.setProgress(0);
                }
                // The listener is attached on each refresh; a drag seeks the service only while it
                // still plays this list, but the time text follows the thumb either way.
                mProgressBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    
                    // Track seek to new position
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if (fromUser && mAudioService != null) {
                            if (isPlayingThisPlaylist()) {
                                mAudioService.seekTo(progress);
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
                updatePlayPauseButtons(mAudioService.isPlaying());
                return;
            }

            // Disable seek bar since this playlist is not playing
            mProgressBar.setEnabled(false);
            // Idle state: zero progress, play button, "0:00" times, no_track title, no blink, and
            // an adapter redraw to clear the playing highlight.
            mProgressBar.setProgress(0);
            updatePlayPauseButtons(false);
            setCurrentTimeText("0:00");
            setTotalTime("0:00");
            setTrackTitle(getString(R.string.no_track));
            resetBlink();

            // Force adapter to redraw
            RecyclerView.Adapter adapter = mRecyclerView.getAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }
    }

    private void startRefreshAnimation() {
        boolean startWhenReady;
        // With the refresh item present its action view is expanded now; otherwise the request is
        // remembered for onCreateOptionsMenu.
        if (mRefreshItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(mRefreshItem);
            startWhenReady = false;
        }
        else {
            // Menu not built yet, start once the refresh item exists
            startWhenReady = true;
        }
        mStartProgressWhenReady = startWhenReady;
    }

    private void stopRefreshAnimation() {
        // Also clears any remembered request, so a menu built later does not start the animation.
        if (mRefreshItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(mRefreshItem);
        }
        mStartProgressWhenReady = false;
    }
    
    // Initiates request to save playlist
    private void requestPlaylistSave() {
        // The SAVE intent carries only the file name; the manager reads the playlist from the
        // shared slot, which is set before startService so it is already there when the intent is
        // handled.
        Intent intent = new Intent("com.belnorex.bible.king.james.Audio619340.PlaylistManager.action.SAVE", null, this, Audio619340_PlaylistManager.class);
        intent.putExtra("com.belnorex.bible.king.james.PlaylistManager.extra.FILENAME", "Audio619340_playlist.json");

        // Use shared playlist instead of putting it in intent
        Audio619340_PlaylistManager.setSharedPlaylist(mPlaylist);

        startService(intent);
    }

    // Reset blink timer
    private void resetBlink() {
        // Needs both the timer and the time view; the view is left visible so a stop never leaves
        // the time hidden.
        if (mBlinkTimer != null && mTimeView != null) {
            mBlinkTimer.stop();
            mTimeView.setVisibility(View.VISIBLE);
        }
    }

    private void startBlink() {
        if (mBlinkTimer != null) {
            mBlinkTimer.start();
        }
    }

    private void resetProgress() {
        // The seek bar may have been dropped in onStop, so it is looked up again.
        if (mProgressBar == null) {
            mProgressBar = (SeekBar)findViewById(R.id.seekbar);
        }
        if (mProgressBar != null) {
            mProgressBar.setProgress(0);
        }
        setCurrentTimeText("0:00");
    }

    private void updateModeIndicators() {
        updateShuffleIndicator(getShuffleMode());
        updateRepeatIndicator(getRepeatMode());
    }

    private boolean canWriteSettings() {
        // From Android 6.0 (API 23) writing system settings needs the user's grant; earlier
        // versions allow it without asking.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    private void requestWriteSettings(final int requestCode, final int ringtoneType) {
        // Pending values are set first so onActivityResult can resume the request after the
        // settings screen returns with code 50.
        mPendingRequestCode = requestCode;
        mPendingRingtoneType = ringtoneType;
        showConfirmDialog(getString(R.string.write_settings_permission_request),
            new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int id) {
                    switch (id) {
                        case DialogInterface.BUTTON_POSITIVE:
                            // Request system settings permission
                            Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                            // The package uri opens the write-settings page for this app.
                            intent.setData(Uri.parse("package:com.belnorex.bible.king.james"));
                            startActivityForResult(intent, 50);
                            break;
                        default:
                            // Negative button clears the pending request.
                            mPendingRequestCode = -1;
                            mPendingRingtoneType = -1;
                            break;
                    }
                }
            },
            new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    mPendingRequestCode = -1;
                    mPendingRingtoneType = -1;
                }
            }
        );
    }

    private void showConfirmDialog(String message, DialogInterface.OnClickListener saveListener, DialogInterface.OnCancelListener cancelListener) {
        // One listener serves both buttons and tells them apart by the button id it receives;
        // cancel goes to the separate listener.
        new android.support.v7.app.AlertDialog.Builder(this)
        .setMessage(message)
        .setPositiveButton(android.R.string.ok, saveListener)
        .setNegativeButton(android.R.string.cancel, saveListener)
        .setOnCancelListener(cancelListener).create().show();
    }

    private void setAsSoundWithPermission(final int requestCode, final int ringtoneType) {
        // Pending values are refreshed here too, since this is also the entry point after the
        // settings screen.
        mPendingRequestCode = requestCode;
        mPendingRingtoneType = ringtoneType;

        // Check permission to save ringtone
        int result = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (result != PackageManager.PERMISSION_GRANTED) {
            // When the system advises a rationale, a confirm dialog explains first and the
            // permission prompt uses the pending request code; otherwise the prompt appears at
            // once and onRequestPermissionsResult receives the same code.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // Show explanation for permission
                showConfirmDialog(getString(R.string.file_save_permission_request),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int id) {
                            switch (id) {
                                case DialogInterface.BUTTON_POSITIVE:
                                    // Request permission
                                    ActivityCompat.requestPermissions(Audio619340.this, 
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        mPendingRequestCode
                                    );
                                    break;
                                default:
                                    mPendingRequestCode = -1;
                                    mPendingRingtoneType = -1;
                                    break;
                            }
                        }
                    },
                    new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            mPendingRequestCode = -1;
                            mPendingRingtoneType = -1;
                        }
                    }
                );
            }
            else {
                // Request permission. Callback is onRequestPermissionsResult()
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    requestCode
                );
            }
        }
        else {
            // Has permission. Save ringtone
            switch (requestCode) {
                // Maps request codes to RingtoneManager types; the second argument is the list
                // position and becomes setTrackAs's item index.
                case 1:
                    setTrackAs(ringtoneType, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setTrackAs(ringtoneType, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setTrackAs(ringtoneType, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }
            // Cleared once the request has been handed to setTrackAs.
            mPendingRequestCode = -1;
            mPendingRingtoneType = -1;
        }
    }

    private void setTotalTime(String totalTime) {
        // Looked up once and then cached.
        if (mTotalTimeView == null) {
            mTotalTimeView = (TextView)findViewById(R.id.time_total);
        }
        if (mTotalTimeView != null) {
            mTotalTimeView.setText(totalTime);
        }
    }

    private void applyColorTheme(int color) {
        // White means no custom color: the toolbar theme's text color is used if the theme
        // attribute resolves, otherwise mColorNormal keeps its previous value. The tinted color is
        // then derived from the theme's secondary text color, falling back to the normal color
        // when no theme resolves.
        if (color == Color.WHITE) {
            // Default to the toolbar theme
            int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                mColorNormal = ThemeUtils.getTextColor(ThemeUtils.wrapTheme(this, toolbarTheme));
            }
        }
        else {
            mColorNormal = color;
        }
        mColorTinted = mColorNormal;
        int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            mColorTinted = ThemeUtils.getSecondaryTextColor(ThemeUtils.wrapTheme(this, toolbarTheme), mColorNormal);
        }

        // Normal color goes to the main buttons and texts; the shuffle and repeat icons get the
        // tinted color here, and their update methods later pick normal or tinted by mode.
        ImageView playBtn = (ImageView)findViewById(R.id.play);
        if (playBtn != null) {
            playBtn.setColorFilter(mColorNormal, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseBtn = (ImageView)findViewById(R.id.pause);
        if (pauseBtn != null) {
            pauseBtn.setColorFilter(mColorNormal, PorterDuff.Mode.SRC_IN);
        }

        TextView trackTitle = (TextView)findViewById(R.id.track_title);
        if (trackTitle != null) {
            trackTitle.setTextColor(mColorNormal);
        }
        TextView timeCurrent = (TextView)findViewById(R.id.time_current);
        if (timeCurrent != null) {
            timeCurrent.setTextColor(mColorNormal);
        }
        ImageView prevBtn = (ImageView)findViewById(R.id.prev);
        if (prevBtn != null) {
            prevBtn.setColorFilter(mColorNormal, PorterDuff.Mode.SRC_IN);
        }
        ImageView nextBtn = (ImageView)findViewById(R.id.next);
        if (nextBtn != null) {
            nextBtn.setColorFilter(mColorNormal, PorterDuff.Mode.SRC_IN);
        }

        ImageView shuffleIcon = (ImageView)findViewById(R.id.indicator_shuffle);
        if (shuffleIcon != null) {
            shuffleIcon.setColorFilter(mColorTinted, PorterDuff.Mode.SRC_IN);
        }

        ImageView repeatIcon = (ImageView)findViewById(R.id.indicator_repeat);
        if (repeatIcon != null) {
            repeatIcon.setColorFilter(mColorTinted, PorterDuff.Mode.SRC_IN);
        }

        TextView totalTime = (TextView)findViewById(R.id.time_total);
        if (totalTime != null) {
            totalTime.setTextColor(mColorNormal);
        }
    }

    private void setTrackAs(int selectedListItem, int ringtoneType) {
        // Note: need permission WRITE_EXTERNAL_STORAGE to store audio
        if (isExternalStorageMounted()) {
            if (mPlaylist != null) {
                AudioItem treeItem = mPlaylist.isValidIndex(selectedListItem) ? mPlaylist.getItem(selectedListItem) : null;
                if (treeItem != null) {
                    if (treeItem.type.isLiveStream()) {
                        String soundTypeString = getSoundTypeName(ringtoneType);
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, soundTypeString), Toast.LENGTH_LONG).show();
                        return;
                    }

                    // Must have telephony to set ringtone
                    if (!hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }

                    // Run service that saves ringtone and updates media provider
                    Intent intent = new Intent(this, SetRingtoneService.class);

                    // Send audio item and album directory
                    intent.putExtra("com.belnorex.bible.king.james.SetRingtoneService.AUDIO_ITEM", treeItem);
                    intent.putExtra("com.belnorex.bible.king.james.SetRingtoneService.AUDIO_FOLDER", mPlaylist.folder);
                    intent.putExtra("com.belnorex.bible.king.james.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                    startService(intent);
                }
                else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            }
            else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else {
            String soundTypeString = getSoundTypeName(ringtoneType);
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, soundTypeString), Toast.LENGTH_LONG).show();
        }
    }

    private void setCurrentTimeText(String text) {
        // Looked up once and cached; the blink timer toggles the same view.
        if (mTimeView == null) {
            mTimeView = (TextView)findViewById(R.id.time_current);
        }
        if (mTimeView != null) {
            mTimeView.setText(text);
        }
    }

    private void playTrack(int index) {
        // The current index moves even when the service is not connected, so the highlight follows
        // the choice.
        if (mPlaylist != null) {
            mPlaylist.setCurrentIndex(index);
        }
        AudioListAdapter adapter = ((AudioListAdapter)mRecyclerView.getAdapter());
        // The item comes from the adapter, so the index must be valid there; without an item or a
        // service nothing starts.
        AudioItem audioItem = (adapter != null) ? adapter.getItem(index) : null;
        if (audioItem != null && mAudioService != null) {
            mAudioService.setPlaylist(mPlaylist);
            mAudioService.startIndex = 0;

            // Play without notification
            mAudioService.setAutoResume(false);

            // Start playing selected track
            Intent intent = new Intent(mAudioService.getPlayAction(), null, this, mAudioService.getClass());
            intent.putExtra("com.belnorex.bible.king.james.extra.TRACK_INDEX", index);
            startService(intent);
            // Dropped so the next title update looks the view up and replaces any stale status
            // text.
            mStatusView = null;

            // Connect to audio service so playback continues if user leaves activity
            if (!mServiceBound) {
                mBindRequested = true;
                bindService(intent, mAudioServiceConnection, Context.BIND_AUTO_CREATE);
                return;
            }
            refreshPlaybackControls();
        }
    }

    private boolean isPlayingThisPlaylist() {
        // True only when a service is present, a playlist exists, and isSamePlaylist matches it
        // with the service's current playlist.
        return mAudioService != null && mPlaylist != null &&
            mPlaylist.isSamePlaylist(mAudioService.getPlaylist());
    }

    private void setTrackTitle(String title) {
        // The text is kept even without a view so it can be saved and restored.
        mSaveStatusText = title;
        if (mStatusView == null) {
            mStatusView = (TextView)findViewById(R.id.track_title);
        }
        if (mStatusView != null) {
            mStatusView.setText(title);
        }
    }

    private void updatePlayPauseButtons(boolean playing) {
        // The playing flag is combined with isPlayingThisPlaylist, so while the service plays
        // another list this screen shows the play button. Exactly one of the two buttons is
        // visible afterwards.
        playing = playing && isPlayingThisPlaylist();
        if (mPlayBtn == null) {
            mPlayBtn = (ImageButton)findViewById(R.id.play);
        }
        if (mPlayBtn != null) {
            if (playing) {
                mPlayBtn.setVisibility(View.GONE);
            }
            else {
                mPlayBtn.setVisibility(View.VISIBLE);
            }
        }
        if (mPauseBtn == null) {
            mPauseBtn = (ImageButton)findViewById(R.id.pause); 
        }
        if (mPauseBtn != null) {
            if (playing) {
                mPauseBtn.setVisibility(View.VISIBLE);
            }
            else {
                mPauseBtn.setVisibility(View.GONE);
            }
        }
    }

    private void updateShuffleIndicator(ShuffleMode shuffleMode) {
        ImageButton shuffleBtn = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (shuffleBtn != null) {
            // SHUFFLE keeps the current drawable and uses the normal color; any other mode resets
            // the drawable and dims it with the tinted color.
            switch (shuffleMode) {
                case SHUFFLE:
                    {
                        // Highlight shuffle
                        shuffleBtn.setColorFilter(mColorNormal, PorterDuff.Mode.SRC_IN);
                    }
                    break;
                case SEQUENTIAL:
                    {
                        // Dim shuffle
                        shuffleBtn.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                        shuffleBtn.setColorFilter(mColorTinted, PorterDuff.Mode.SRC_IN);
                    }
                    break;
                default:
                    {
                        shuffleBtn.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                        shuffleBtn.setColorFilter(mColorTinted, PorterDuff.Mode.SRC_IN);
                    }
                    break;
            }
        }
    }
    
    // Set and save shuffle mode
    private void setShuffleMode(ShuffleMode shuffleMode, String toastText) {
        // The local list is reshuffled right away so the new order applies to the next track.
        if (mPlaylist != null) {
            mPlaylist.shuffleMode = shuffleMode;
            if (shuffleMode == ShuffleMode.SHUFFLE) {
                // Generate shuffled sequence of tracks
                mPlaylist.shuffle();
            }
        }

        // The service's list gets the same mode, and is reshuffled only when there is no local
        // list or hasSameOrder reports the orders differ.
        Playlist savePlaylist = mAudioService != null ? 
            mAudioService.getPlaylist() : null;
        if (savePlaylist != null) {
            savePlaylist.shuffleMode = shuffleMode;
            if (shuffleMode == ShuffleMode.SHUFFLE) {
                if (mPlaylist == null || !savePlaylist.hasSameOrder(mPlaylist)) {
                    // Generate shuffled sequence of tracks
                    savePlaylist.shuffle();
                }
            }
        }

        updateShuffleIndicator(shuffleMode);
        
        // Save shuffle mode to preferences so last mode is same on next screen
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }

        if (toastText != null && toastText.length() > 0) {
            showToast(toastText);
        }
    }

    private void updateRepeatIndicator(RepeatMode repeatMode) {
        ImageView repeatBtn = (ImageView)findViewById(R.id.indicator_repeat);
        if (repeatBtn != null) {

            // Set display mode
            switch (repeatMode) {
                case OFF:
                    {
                        // Show repeat mode is off
                        repeatBtn.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                        repeatBtn.setColorFilter(mColorTinted, PorterDuff.Mode.SRC_IN);
                    }
                    break;
                case ONE_TRACK:
                    {
                        // Show repeat one song
                        repeatBtn.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                        repeatBtn.setColorFilter(mColorNormal, PorterDuff.Mode.SRC_IN);
                    }
                    break;
                case ALL_TRACKS:
                    {
                        // Show repeat all. Set display to same normal color as repeat on
                        repeatBtn.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                        // The second setColorFilter replaces the first, so the icon ends up in
                        // mColorNormal with SRC_IN, the same as ONE_TRACK.
                        repeatBtn.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                        repeatBtn.setColorFilter(mColorNormal, PorterDuff.Mode.SRC_IN);
                    }
                    break;
                default:
                    {
                        repeatBtn.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                        repeatBtn.setColorFilter(mColorTinted, PorterDuff.Mode.SRC_IN);
                    }
                    break;
            }
        }
    }

    // Set and save repeat mode
    private void setRepeatMode(RepeatMode repeatMode, String toastText) {
        // The service gets the mode first so the track playing now follows it.
        if (mAudioService != null) {
            mAudioService.setRepeatMode(repeatMode);
        }

        // Set mode on list to stop here if repeat is off after playing last song
        if (mPlaylist != null) {
            mPlaylist.repeatMode = repeatMode;
        }

        updateRepeatIndicator(repeatMode);

        // Save mode to preferences so last mode is same on next screen
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                // Stored under "REPEAT_MODE" with a synchronous commit.
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }

        if (toastText != null && toastText.length() > 0) {
            showToast(toastText);
        }
    }

    private ShuffleMode getShuffleMode() {
        ShuffleMode shuffleMode = loadShuffleMode();
        // loadShuffleMode returns null only when getPrefs yields null, because the stored value
        // defaults to SEQUENTIAL; only then do the playlist, the service and finally SEQUENTIAL
        // apply.
        if (shuffleMode == null) {
            if (mPlaylist != null) {
                shuffleMode = mPlaylist.shuffleMode;
            }
            else if (mAudioService != null) {
                shuffleMode = mAudioService.getShuffleMode();
            }
            else {
                shuffleMode = ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }

    private RepeatMode getRepeatMode() {
        RepeatMode repeatMode = loadRepeatMode();
        // Same fallback order as getShuffleMode: preferences, then playlist, then service, then
        // OFF.
        if (repeatMode == null) {
            if (mPlaylist != null) {
                repeatMode = mPlaylist.repeatMode;
            }
            else if (mAudioService != null) {
                repeatMode = mAudioService.getRepeatMode();
            }
            else {
                repeatMode = RepeatMode.OFF;
            }
        }
        return repeatMode;
    }

    // Load saved shuffle mode from preferences
    private ShuffleMode loadShuffleMode() {
        ShuffleMode shuffleMode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            String shuffleModeName = 
                prefs.getString(
                    "PLAYLIST_MODE", 
                    ShuffleMode.SEQUENTIAL.name());
            // Enum valueOf throws IllegalArgumentException if the stored name is not one of
            // ShuffleMode's constants.
            shuffleMode = ShuffleMode.valueOf(shuffleModeName);
        }
        return shuffleMode;
    }

    // Load saved repeat mode from preferences
    private RepeatMode loadRepeatMode() {
        RepeatMode repeatMode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            String repeatModeName = 
                prefs.getString(
                    "REPEAT_MODE", 
                    RepeatMode.OFF.name());
            // Same as for shuffle: a stored name that is not a RepeatMode constant makes valueOf
            // throw.
            repeatMode = RepeatMode.valueOf(repeatModeName);
        }
        return repeatMode;
    }

    private void showToast(String text) {
        if (text != null && text.length() > 0) {
            // The Toast is made once with empty text and reused; setText replaces the message
            // before each show.
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(text);
                toast.show();
            }
        }
    }

    // End Audio Player Control Section
    // Start Toolbar functions: Setup
    
    @Override
    protected final String getActivityType() {
        // The base class uses this type string for the screen.
        return "Audio";
    }
    
    @Override
    protected final void applyColors(int color, int fontColor) {
        // White means no custom background, so the music controls keep their layout color; the
        // font color is still passed on, where white again selects the theme default.
        if (color != Color.WHITE) {
            mLayoutColor = color;

            // Only music controls have custom color
            LinearLayout musicControls = (LinearLayout)findViewById(R.id.music_controls);
            if (musicControls != null) {
                musicControls.setBackgroundColor(mLayoutColor);
            }
        }
        applyColorTheme(fontColor);
    }
    
    // End Toolbar functions: Setup

    // Each activity returns the list of activity classes
    @Override
    public final String[] getActivityClasses() {
        // Class names come from the activity_000_classes resource array.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    // Start Class Section
    
    public class SetRingtoneReceiver extends BroadcastReceiver {
        
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Both ringtone outcomes leave the screen unchanged.
            if ("com.belnorex.bible.king.james.SetRingtoneService.RINGTONE_SET".equals(action)) {
                // Nothing to update
            }
            else if ("com.belnorex.bible.king.james.SetRingtoneService.ERROR".equals(action)) {
                // Nothing to update
            }
        }
    }
    
    // Handle broadcasts sent by the playlist manager
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("com.belnorex.bible.king.james.Audio619340.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Decided before mPlaylist changes: true when a service exists and its playlist is
                // null or isSamePlaylist matches the old list. Example: service null gives false;
                // service with no playlist gives true; service playing another list gives false.
                boolean needsPlaybackRestart = !(mAudioService == null ||  
                    (mAudioService.getPlaylist() != null && 
                    !mAudioService.getPlaylist().isSamePlaylist(mPlaylist)));
                
                // The current modes are read before the loaded list replaces mPlaylist, so the
                // user's choices carry over to the new instance.
                RepeatMode repeatMode = getRepeatMode();
                ShuffleMode shuffleMode = getShuffleMode();

                // Use playlist in manager
                Playlist loadedPlaylist = Audio619340_PlaylistManager.getSharedPlaylist();
                if (loadedPlaylist != null) {
                    mPlaylist = loadedPlaylist;
                    mPlaylist.repeatMode = repeatMode;
                    mPlaylist.shuffleMode = shuffleMode;
                    // The service receives the loaded instance while keeping its current track
                    // where possible.
                    syncServicePlaylist(mPlaylist);
                    refreshList();

                    // Can take time to load playlist so update shuffle/repeat indicator in case it has changed
                    updateModeIndicators();

                    // The loaded list, now carrying the current modes, is written back through the
                    // manager.
                    requestPlaylistSave();

                    if (needsPlaybackRestart) {
                        mAudioService.setPlaylist(mPlaylist);
                        mAudioService.startIndex = 0;
                    }

                    // Re-draw playback controls since the active playlist may have changed
                    refreshPlaybackControls();

                    // Paused state means the player is still loading
                    if (mAudioService != null && isPlayingThisPlaylist() &&
                        mAudioService.getState() == PlaybackState.Paused) {
                        startBlink();
                    }
                }
                return;
            }
            if ("com.belnorex.bible.king.james.Audio619340.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // Nothing saved to load, so the list is expanded from resources instead.
                expandPlaylist();
                return;
            }
            if ("com.belnorex.bible.king.james.Audio619340.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same check and mode handling as for a load; no save follows here because
                // expandPlaylist asked the manager to save after expanding.
                boolean needsPlaybackRestart = !(mAudioService == null ||
                    (mAudioService.getPlaylist() != null && 
                    !mAudioService.getPlaylist().isSamePlaylist(mPlaylist)));

                // Keep repeat and shuffle modes since the playlist instance changes after expand
                RepeatMode repeatMode = getRepeatMode();
                ShuffleMode shuffleMode = getShuffleMode();

                Playlist loadedPlaylist = Audio619340_PlaylistManager.getSharedPlaylist();
                if (loadedPlaylist != null) {
                    mPlaylist = loadedPlaylist;
                    mPlaylist.repeatMode = repeatMode;
                    mPlaylist.shuffleMode = shuffleMode;
                    syncServicePlaylist(mPlaylist);
                    refreshList();

                    // Can take time to load playlist so update shuffle/repeat indicator in case it has changed
                    updateModeIndicators();

                    if (needsPlaybackRestart) {
                        mAudioService.setPlaylist(mPlaylist);
                        mAudioService.startIndex = 0;
                    }
                }
                // The animation stops even when no playlist was shared.
                stopRefreshAnimation();
                return;
            }
            // The condition reduces to the action being ERROR; PLAYLIST_SAVED needs no screen
            // change.
            if (!"com.belnorex.bible.king.james.Audio619340.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action) &&
                "com.belnorex.bible.king.james.Audio619340.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusText = intent.getStringExtra("com.belnorex.bible.king.james.PlaylistManager.extra.STATUS");
                if (statusText != null) {
                    // The status extra must name a PlaylistStatus constant, or valueOf throws;
                    // only ERROR_EXPANDING changes the screen, stopping the refresh animation.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusText);
                    switch (status) {
                        case ERROR_EXPANDING:
                            {
                                stopRefreshAnimation();
                            }
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    // Hand the given playlist to the audio service, keeping the service's current track
    private void syncServicePlaylist(Playlist playlist) {
        if (mAudioService != null && playlist != null) {
            // Without a service playlist the new list is handed over directly. With one, a service
            // list that matches neither mPlaylist nor the new list is left playing and the method
            // returns without a hand-off.
            Playlist servicePlaylist = mAudioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepare();
                if (!servicePlaylist.matches(mPlaylist)) {
                    if (!servicePlaylist.isSamePlaylist(playlist)) {
                        return;
                    }
                    // The service's own index is kept when its item is the track playing;
                    // otherwise the playing track is searched in the new list, first as an item,
                    // then by uri. Example: service index 3 whose item is the playing track gives
                    // the new list index 3; a mismatch with the track at index 5 of the new list
                    // gives 5.
                    int currentTrackIndex = servicePlaylist.getCurrentIndex();
                    if (currentTrackIndex == -1 ||
                        !AudioItem.areSame(servicePlaylist.getItem(currentTrackIndex), mAudioService.getCurrentItem())) {
                        // Find playing track index in new playlist
                        AudioItem serviceTrack = mAudioService.getCurrentItem();
                        if (serviceTrack != null) {
                            currentTrackIndex = playlist.indexOf(serviceTrack);
                            if (currentTrackIndex == -1) {
                                currentTrackIndex = playlist.indexOfUri(serviceTrack.uri);
                            }
                        }
                        else {
                            currentTrackIndex = -1;
                        }
                    }
                    // An index of -1 or beyond the new list leaves the new list's current index
                    // unchanged.
                    if (playlist.isValidIndex(currentTrackIndex)) {
                        playlist.setCurrentIndex(currentTrackIndex);
                    }
                }
                // Copies the service state so the list knows whether its track is playing.
                playlist.playerState = mAudioService.getState();
            }
            mAudioService.setPlaylist(playlist);
            mAudioService.startIndex = 0;
        }
    }
    
    private boolean hasTelephony() {
        // Determine whether telephony is supported
        TelephonyManager telephonyManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        // A missing TelephonyManager counts as telephony present; only PHONE_TYPE_NONE reports
        // none.
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    private String getSoundTypeName(int ringtoneType) {
        int resId;
        // Only the three RingtoneManager types are accepted; any other value throws
        // IllegalArgumentException, and the callers here pass only those three.
        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                {
                    resId = R.string.ringtone;
                }
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                {
                    resId = R.string.notification_sound;
                }
                break;
            case (RingtoneManager.TYPE_ALARM):
                {
                    resId = R.string.alarm_sound;
                }
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        return getString(resId);
    }

    private String buildListeningText(AudioItem item) {
        String listeningToText = "";
        if (item != null) {
            String itemTitle = item.title;
            if (itemTitle != null && itemTitle.length() > 0) {
                // Builds "title (artist, album, year)" from whichever parts are non-empty, or the
                // bare title when none are. Example: title "T", artist "A", no album, year "Y"
                // gives "T (A, Y)"; a remote item then gets " " plus its uri.
                boolean hasArtist = item.artist != null && item.artist.length() > 0;
                boolean hasAlbum = item.album != null && item.album.length() > 0;
                boolean hasYear = item.year != null && item.year.length() > 0;
                if (hasArtist || hasAlbum || hasYear) {
                    // Append information
                    listeningToText = itemTitle + " (";
                    if (hasArtist) {
                        listeningToText += item.artist;
                        if (hasAlbum) {
                            listeningToText += ", " + item.album;
                        }
                        if (hasYear) {
                            listeningToText += ", " + item.year;
                        }
                    }
                    else {
                        if (hasAlbum) {
                            listeningToText += item.album;
                            if (hasYear) {
                                listeningToText += ", " + item.year;
                            }
                        }
                        else if (hasYear) {
                            listeningToText += item.year;
                        }
                    }
                    listeningToText += ")";
                }
                else {

                    // Otherwise use title
                    listeningToText = itemTitle;
                }
                if (item.isRemote()) {
                    if (listeningToText.length() > 0) {
                        listeningToText += " ";
                    }
                    listeningToText += item.uri;
                }
            }
            else {
                // Without a title the uri alone is used, remote or not.
                if (item.uri != null && item.uri.length() > 0) {
                    listeningToText = item.uri;
                }
            }
        }
        // The result is always wrapped in the listening_to format, even when the inner text is
        // empty.
        return getString(R.string.listening_to, listeningToText);
    }
    
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    public class AudioServiceReceiver extends BroadcastReceiver {
    
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // Ignore broadcasts for other playlists
            if (isPlayingThisPlaylist() == false) {
                return;
            }
            
            if ("com.belnorex.bible.king.james.broadcast.STATE_CHANGED".equals(action)) {
                // Update state-specific UI
                String stateName = intent.getStringExtra("com.belnorex.bible.king.james.extra.STATE");
                intent.getIntExtra("com.belnorex.bible.king.james.extra.PLAYER_TYPE", 0);
                // The state extra must name a PlaybackState constant for valueOf.
                PlaybackState audioState = PlaybackState.valueOf(stateName);
                
                switch (audioState) {
                    // Preparing shows the new title and the pause button and restarts progress at
                    // zero; Stopped resets progress and clears a real title to an empty string,
                    // keeping the no_track placeholder.
                    case Preparing:
                        if (mAudioService != null) {
                            setTrackTitle(mAudioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        resetBlink();
                        if (mProgressBar != null) {
                            mProgressBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;
                    case Stopped:
                        resetProgress();
                        updatePlayPauseButtons(false);
                        resetBlink();

                        if (mSaveStatusText != null && !mSaveStatusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    // Playing does a full refresh, which also restarts the once-a-second progress
                    // updates.
                    case Playing:
                        refreshPlaybackControls();
                        updatePlayPauseButtons(true);
                        resetBlink();
                        break;
                    // Paused starts the blink, since the player is still loading.
                    case Paused:
                        updatePlayPauseButtons(false);
                        startBlink();
                        break;
                    default:
                        break;
                }

                // Every state change redraws the list so the playing highlight follows.
                RecyclerView.Adapter adapter = mRecyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } 
            else if ("com.belnorex.bible.king.james.broadcast.POSITION_CHANGED".equals(action)) {
                // Set progress bar position
                if (mProgressBar != null) {
                    int position = intent.getIntExtra("com.belnorex.bible.king.james.extra.SEEK_POSITION", 0);
                    mProgressBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                }
            }
            else if ("com.belnorex.bible.king.james.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // Set status text
                String nowPlayingText = intent.getStringExtra("com.belnorex.bible.king.james.extra.NOW_PLAYING_TEXT");
                // Empty text shows the no_track placeholder; while stopped with a real title
                // shown, the new text is replaced by an empty string so the stopped screen stays
                // blank.
                if (nowPlayingText == null || nowPlayingText.length() == 0) {
                    nowPlayingText = getString(R.string.no_track);
                }
                else if (mAudioService != null && mAudioService.getState() == PlaybackState.Stopped &&
                    mSaveStatusText != null && !mSaveStatusText.equals(getString(R.string.no_track))) {
                    nowPlayingText = "";
                }

                // Set whatever text is provided by the stream
                setTrackTitle(nowPlayingText);
            }
            else if ("com.belnorex.bible.king.james.broadcast.TRACK_CHANGED".equals(action)) {
                // Nothing to update
            }
            else if ("com.belnorex.bible.king.james.broadcast.ERROR".equals(action)) {
                // Show error text in status bar
                String errorMessage = intent.getStringExtra("com.belnorex.bible.king.james.extra.ERROR_MESSAGE");
                // A missing message leaves the title as it was.
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    // Checks that a cached file referenced by the cache service exists on disk
    private boolean isCachedFileOnDisk(String fileName) {
        // False without a cache service or with an empty name; otherwise the file must exist at
        // the path the cache service gives for the name.
        return mCacheService != null && fileName != null && fileName.length() > 0 &&
            new File(mCacheService.getFilePath(fileName)).exists();
    }

    /**
     * Reconciles the cache service's records with files on disk and with what the service is
     * playing, off the main thread, reading the activity's fields through its activity reference.
     * onPostExecute then redraws the list on the main thread if any record changed.
     */
    final class CacheSyncTask extends AsyncTask<Boolean, Void, Boolean> {
        Audio619340 activity;

        @Override
        protected void onCancelled() {
        }

        @Override
        protected final Boolean doInBackground(Boolean... args) {
            AudioService audioService = activity.mAudioService;
            Boolean changed = false;
            if (activity.mPlaylist != null && activity.mCacheService != null) {
                // Check file integrity and repair or delete item
                boolean savetod = CacheSettings.isCacheEnabled();
                boolean downloadAllowed = CacheSettings.isAutoDownloadEnabled();

                if (audioService != null) {
                    boolean isPlayingThisPlaylist =
                        activity.mPlaylist.isSamePlaylist(audioService.getPlaylist());
                    // For another playlist a placeholder item stands in, so the current-track
                    // comparisons below compare against it.
                    AudioItem listAudioItem = isPlayingThisPlaylist
                            ? audioService.getCurrentItem() : AudioItem.empty();
                    int cCount = activity.mPlaylist.size();
                    for (int i = 0; i < cCount; ++i) {

                        // Cancellation from onStop is checked before each item.
                        if (isCancelled()) {
                            break;
                        }

                        AudioItem audioItem = activity.mPlaylist.getItem(i);
                        if (audioItem != null) {
                            String itemUri = audioItem.uri;
                            boolean isCurrentlyPlayingTrack = audioItem.isSameAs(listAudioItem);

                            if (activity.mCacheService.isAvailable(itemUri)) {
                                CacheItem cacheItem = activity.mCacheService.getItem(itemUri);

                                // A cached record whose file is gone loses its flag; a DOWNLOADED
                                // record that is not flagged gains the flag if its file exists or
                                // falls back to NONE otherwise.
                                if (cacheItem.cached) {
                                    boolean downloaded = savetod &&
                                            activity.isCachedFileOnDisk(cacheItem.fileName);
                                    if (!downloaded) {
                                        activity.mCacheService.setItemFlag(itemUri, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean downloaded = savetod &&
                                            activity.isCachedFileOnDisk(cacheItem.fileName);
                                    if (downloaded) {
                                        activity.mCacheService.setItemFlag(itemUri, true);
                                    } else {
                                        activity.mCacheService.setItemStatus(itemUri, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }

                                CacheItem.CacheState itemState = cacheItem.state;
                                // Queued items are queued again only when auto download is on, and
                                // never for live streams.
                                if (downloadAllowed && itemState == CacheItem.CacheState.QUEUED) {
                                    // Re-queue cacheable items but never live streams
                                    if (audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                                        activity.mCacheService.download(audioItem.uri);
                                    }
                                } else if (itemState == CacheItem.CacheState.PLAYING || itemState == CacheItem.CacheState.STREAMING) {
                                    // PLAYING or STREAMING on anything but the service's current
                                    // track of this list is a leftover and becomes STOPPED.
                                    if (!isPlayingThisPlaylist || !isCurrentlyPlayingTrack) {
                                        activity.mCacheService.setItemStatus(itemUri, CacheItem.CacheState.STOPPED);
                                        changed = true;
                                    }
                                }
                            }
                            // Update UI state of currently playing track since it might not be in cache
                            if (isPlayingThisPlaylist && isCurrentlyPlayingTrack) {

                                if (audioService.isPlaying()) {
                                    boolean isStreaming = audioService.isStreaming();
                                    activity.mCacheService.setItemStatus(itemUri,
                                            isStreaming ? CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING);
                                    changed = true;
                                } else if (audioService.isPaused()) {
                                    activity.mCacheService.setItemStatus(itemUri, CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }

                        }
                    }
                } else {
                    // Without a service only the disk checks run; playback states are not touched.
                    int cCount = activity.mPlaylist.size();
                    for (int i = 0; i < cCount; ++i) {

                        if (isCancelled()) {
                            break;
                        }

                        AudioItem audioItem = activity.mPlaylist.getItem(i);
                        if (audioItem != null) {
                            String itemUri = audioItem.uri;

                            // Get cached item associated with audio uri
                            if (activity.mCacheService.isAvailable(itemUri)) {
                                CacheItem cacheItem = activity.mCacheService.getItem(itemUri);

                                if (cacheItem.cached) {
                                    boolean downloaded = savetod &&
                                            activity.isCachedFileOnDisk(cacheItem.fileName);
                                    if (!downloaded) {
                                        activity.mCacheService.setItemFlag(itemUri, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean downloaded = savetod &&
                                            activity.isCachedFileOnDisk(cacheItem.fileName);
                                    if (downloaded) {
                                        activity.mCacheService.setItemFlag(itemUri, true);
                                    } else {
                                        activity.mCacheService.setItemStatus(itemUri, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                            }
                        }
                    }
                }
            } else {
                if (activity.mPlaylist != null) {
                    AudioCacheService cacheService = activity.mCacheService;
                }
            }
            // Reports whether any record changed so the list knows to redraw.
            return changed;
        }

        @Override
        protected final void onPostExecute(Boolean changed) {
            // A cancelled task does not touch the list.
            if (!isCancelled()) {
                if (changed.booleanValue() && activity.mRecyclerView != null) {
                    RecyclerView.Adapter adapter = activity.mRecyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }
    }
    
    // End Class
    // Start Abstract Section
    
    @Override
    protected final String getActivityTitle() {
        return getString(R.string.Audio619340_activity_title);
    }

    @Override
    protected final boolean checkAccess() {
        // The access helper is asked with the literal "none".
        return sAccessCheck.isEnabled(this, "none");
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }
    
    // Start Event Section
    
    @Override
    public final void refreshAds() {
        // Reloads the content ad into its layout after the base class refresh.
        super.refreshAds();

        // Refresh ad target
        AdManager.loadContentAd(this, 
            (LinearLayout)findViewById(R.id.contentAdLayout));
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        // Codes 1 to 3 come from setAsSoundWithPermission, and mPendingRingtoneType holds the list
        // position; the track is saved only on a grant, an empty result counts as cancelled.
        switch (requestCode) {
            case 1:
                {
                    // If request is cancelled, the result arrays are empty.
                    if (grantResults.length > 0 &&
                            grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                        // Permission was granted. Save ringtone
                        setTrackAs(mPendingRingtoneType, RingtoneManager.TYPE_RINGTONE);
                    }
                }
                break;
            case 2:
                {
                    // If request is cancelled, the result arrays are empty.
                    if (grantResults.length > 0 &&
                            grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                        // Permission was granted. Save notification sound
                        setTrackAs(mPendingRingtoneType, RingtoneManager.TYPE_NOTIFICATION);
                    }
                }
                break;
            case 3:
                {
                    // If request is cancelled, the result arrays are empty.
                    if (grantResults.length > 0 &&
                            grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                        // Permission was granted. Save alarm sound
                        setTrackAs(mPendingRingtoneType, RingtoneManager.TYPE_ALARM);
                    }
                }
                break;
            default:
                {
                    super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                }
                break;
        }
        // The pending request is cleared after any result, including codes the base class handled.
        mPendingRequestCode = -1;
        mPendingRingtoneType = -1;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }
    
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        // Dialog 2 shows the collected info; each optional section hides its heading, divider and
        // text together when its string is empty, and the title falls back to the no-title string.
        switch (id) {
            case 2:
                {
                    if (!mShowingTrackInfo || mTrackInfoView == null) {
                        break;
                    }

                    TextView textView = (TextView)mTrackInfoView.findViewById(R.id.title_text);
                    if (textView != null) {
                        textView.setText(mTrackInfoTitle != null && mTrackInfoTitle.length() > 0 ? 
                                mTrackInfoTitle : getString(R.string.track_has_no_title));
                    }

                    View artistHdr = mTrackInfoView.findViewById(R.id.artist_heading);
                    View artistLine = mTrackInfoView.findViewById(R.id.artist_line);
                    textView = (TextView)mTrackInfoView.findViewById(R.id.artist_text);
                    if (mTrackInfoArtist != null && mTrackInfoArtist.length() > 0) {
                        if (artistHdr != null) artistHdr.setVisibility(View.VISIBLE);
                        if (artistLine != null) artistLine.setVisibility(View.VISIBLE);
                        if (textView != null) {
                            textView.setText(mTrackInfoArtist);
                            textView.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (artistHdr != null) artistHdr.setVisibility(View.GONE);
                        if (artistLine != null) artistLine.setVisibility(View.GONE);
                        if (textView != null) textView.setVisibility(View.GONE);
                    }

                    View albumHdr = mTrackInfoView.findViewById(R.id.album_heading);
                    View albumLine = mTrackInfoView.findViewById(R.id.album_line);
                    textView = (TextView)mTrackInfoView.findViewById(R.id.album_text);
                    if (mTrackInfoAlbum != null && mTrackInfoAlbum.length() > 0) {
                        if (albumHdr != null) albumHdr.setVisibility(View.VISIBLE);
                        if (albumLine != null) albumLine.setVisibility(View.VISIBLE);
                        if (textView != null) {
                            textView.setText(mTrackInfoAlbum);
                            textView.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (albumHdr != null) albumHdr.setVisibility(View.GONE);
                        if (albumLine != null) albumLine.setVisibility(View.GONE);
                        if (textView != null) textView.setVisibility(View.GONE);
                    }

                    View yearHdr = mTrackInfoView.findViewById(R.id.year_heading);
                    View yearLine = mTrackInfoView.findViewById(R.id.year_line);
                    textView = (TextView)mTrackInfoView.findViewById(R.id.year_text);
                    if (mTrackInfoYear != null && mTrackInfoYear.length() > 0) {
                        if (yearHdr != null) yearHdr.setVisibility(View.VISIBLE);
                        if (yearLine != null) yearLine.setVisibility(View.VISIBLE);
                        if (textView != null) {
                            textView.setText(mTrackInfoYear);
                            textView.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (yearHdr != null) yearHdr.setVisibility(View.GONE);
                        if (yearLine != null) yearLine.setVisibility(View.GONE);
                        if (textView != null) textView.setVisibility(View.GONE);
                    }

                    View shoutcastHdr = mTrackInfoView.findViewById(R.id.shoutcast_heading);
                    View shoutcastLine = mTrackInfoView.findViewById(R.id.shoutcast_line);
                    textView = (TextView)mTrackInfoView.findViewById(R.id.shoutcast_text);
                    if (mTrackInfoShoutcast != null && mTrackInfoShoutcast.length() > 0) {
                        if (shoutcastHdr != null) shoutcastHdr.setVisibility(View.VISIBLE);
                        if (shoutcastLine != null) shoutcastLine.setVisibility(View.VISIBLE);
                        if (textView != null) {
                            textView.setText(mTrackInfoShoutcast);
                            textView.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (shoutcastHdr != null) shoutcastHdr.setVisibility(View.GONE);
                        if (shoutcastLine != null) shoutcastLine.setVisibility(View.GONE);
                        if (textView != null) textView.setVisibility(View.GONE);
                    }

                    View descriptionHdr = mTrackInfoView.findViewById(R.id.description_heading);
                    View descriptionLine = mTrackInfoView.findViewById(R.id.description_line);
                    textView = (TextView)mTrackInfoView.findViewById(R.id.description_text);

                    if (mTrackInfoDescription != null && mTrackInfoDescription.length() > 0) {
                        if (descriptionHdr != null) descriptionHdr.setVisibility(View.VISIBLE);
                        if (descriptionLine != null) descriptionLine.setVisibility(View.VISIBLE);
                        if (textView != null) {
                            textView.setText(mTrackInfoDescription);
                            textView.setVisibility(View.VISIBLE);

                            // Restore the previous scroll position
                            final ScrollView scrollView = (ScrollView)mTrackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                scrollView.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        scrollView.scrollTo(0, mTrackInfoScrollY);
                                    }
                                });
                            }
                        }
                    }
                    else {
                        if (descriptionHdr != null) descriptionHdr.setVisibility(View.GONE);
                        if (descriptionLine != null) descriptionLine.setVisibility(View.GONE);
                        if (textView != null) textView.setVisibility(View.GONE);
                    }
                }
                break;
            case 3:
                {
                    // Dialog 3 is the progress dialog, and preparing it starts the lookup, so
                    // every showDialog(3) begins a new one.
                    final AudioItem audioItem = mGettingTrackInfo;
                    if (audioItem != null) {

                        // Live streams fetch station metadata only when isNewBadHtml holds for
                        // their uri; otherwise the info is shown at once with empty metadata.
                        if (audioItem.type.isLiveStream()) {
                            // isNewBadHtml is true when the uri differs from mLastBadHtml. Only then
                            // is station metadata fetched; otherwise the item is shown without
                            // metadata.
                            if (isNewBadHtml(audioItem.uri)) {
                                // Fetch station metadata for the live stream
                                mGettingTrackInfo = audioItem;
                                MetadataLoader task = new MetadataLoader(new Audio619340$16(this, audioItem));
                                mTrackInfoTask = task;
                                task.execute(new String[]{audioItem.uri});
                                return;
                            }

                            showTrackInfo(audioItem, TrackMetadata2.empty());
                            return;
                        }

                        mGettingTrackInfo = audioItem;

                        MetadataCallback trackListener = new Audio619340$17(this, audioItem);
                        // Asset tracks are read through a file descriptor from the app's assets.
                        if (audioItem.isAsset()) {

                            // Get file descriptor asset to read id3 tag
                            AssetInfoTask task = new AssetInfoTask(trackListener);
                            mTrackInfoTask = task;
                            try {

                                // Prefix the playlist folder if any
                                String streamPath = audioItem.uri;
                                // The playlist folder, when non-empty, is prefixed to the asset
                                // path. Example: folder "audio" and uri "a.mp3" give
                                // "audio/a.mp3"; a null or empty folder leaves "a.mp3".
                                String folder = mPlaylist != null ? mPlaylist.folder : null;
                                streamPath = folder != null && !"".equals(folder) ? folder + "/" + streamPath : streamPath;
                                task.execute(new AssetFileDescriptor[]{getAssets().openFd(streamPath)});
                                return;
                            } catch (IOException e) {
                                e.printStackTrace();
                                mTrackInfoTask = null;
                                mGettingTrackInfo = null;

                                if (mHandler != null) {
                                    mHandler.post(new Audio619340$18(this, audioItem));
                                }
                                return;
                            }
                        }

                        // Request metadata from server stream
                        StreamInfoTask task = new StreamInfoTask(trackListener);
                        mTrackInfoTask = task;
                        task.execute(new String[]{audioItem.uri});
                        return;
                    }

                    // With no item to look up, follow-up work is posted and the failure logged.
                    if (mHandler != null) {
                        mHandler.post(new Audio619340$19(this));
                    }

                    // Send analytics
                    Analytics.logEvent("Audio", "Show Track Info", "Error (AudioItem null)");
                }
                break;
            default:
                break;
        }
    }
    
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case 2:
                {
                    // Managed dialogs are created once and reused until removeDialog, which
                    // prepareTrackInfoDialog and showTrackInfo call so new info gets fresh views.
                    mTrackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                    dialog = new android.support.v7.app.AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(mTrackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int id) {
                                // Closing the dialog either way clears the showing flag so a
                                // recreated activity does not reopen it.
                                mShowingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                mShowingTrackInfo = false;
                            }
                        })
                        .create();
                }
                break;
            case 3:
                {
                    // Indeterminate since lookup progress is not known.
                    ProgressDialog progressDialog = new ProgressDialog(this);
                    dialog = progressDialog;
                    progressDialog.setMessage(getString(R.string.getting_track_info));
                    progressDialog.setIndeterminate(true);
                    progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            // Cancelling stops the running lookup and removes the dialog so it is
                            // built again next time; with no task running, cancel only closes it.
                            if (mTrackInfoTask != null) {
                                mTrackInfoTask.cancel(true);
                                mTrackInfoTask = null;
                                mGettingTrackInfo = null;
            
                                // Remove dialog from management
                                removeDialog(3);
                            }
                        }
                    });
                }
                break;
            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    // Fill the track info fields from the audio item and any station metadata
    private void fillTrackInfo(AudioItem audioItem, TrackMetadata2 metadata) {
        String shoutcastText;
        // Only real metadata, not the shared empty instance compared by reference, adds the song
        // title after two line separators and the station lines: online when status is non-zero,
        // listeners, peak, maximum and bitrate.
        if (metadata != null && metadata != TrackMetadata2.empty()) {
            String separator = System.getProperty("line.separator");

            // Append shoutcast now playing title to station name
            mTrackInfoTitle = metadata.getSongTitle().length() > 0 ?
                audioItem.title + separator + separator + metadata.getSongTitle() : audioItem.title;
            shoutcastText = getString((metadata.status != 0) ? 
                R.string.metadata_status_online :
                R.string.metadata_status_offline)
                + separator
                + getString(R.string.metadata_current_listeners, Integer.valueOf(metadata.currentListeners), Integer.valueOf(metadata.uniqueListeners)) + separator
                + getString(R.string.metadata_peak_listeners, Integer.valueOf(metadata.peakListeners)) + separator
                + getString(R.string.metadata_max_listeners, Integer.valueOf(metadata.maxListeners)) + separator
                + getString(R.string.metadata_bitrate, Integer.valueOf(metadata.bitrate));
        }
        else {
            // Without metadata only the item's title is used and the station section stays empty.
            mTrackInfoTitle = audioItem.title;
            shoutcastText = "";
        }
        mTrackInfoShoutcast = shoutcastText;
        // Artist, album and year are always emptied, so after this call the dialog hides those
        // three sections.
        mTrackInfoArtist = "";
        mTrackInfoAlbum = "";
        mTrackInfoYear = "";
        mTrackInfoDescription = audioItem.description;
    }
    
    /**
     * Ends the lookup: nothing runs or is pending any more.
     */
    static void clearTrackInfo(Audio619340 activity) {
        activity.mTrackInfoTask = null;
        activity.mGettingTrackInfo = null;
    }

    /**
     * The info dialog is built afresh for the new info.
     */
    static void prepareTrackInfoDialog(Audio619340 activity) {
        activity.removeDialog(2);
    }

    static void refreshTrackInfo(Audio619340 activity) {
        // New info starts at the top of the scroll view.
        activity.mTrackInfoScrollY = 0;
    }

    // Show the track info dialog once metadata is available
    void showTrackInfo(final AudioItem audioItem, final TrackMetadata2 metadata) {
        // The pending state is cleared at once, then the dialog work is posted to the main thread:
        // the progress dialog goes, the fields are filled, scrolling resets and the info dialog
        // appears.
        mTrackInfoTask = null;
        mGettingTrackInfo = null;

        if (mHandler != null) {
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(3);
                    fillTrackInfo(audioItem, metadata);
                    mTrackInfoScrollY = 0;
                    mShowingTrackInfo = true;

                    showDialog(2);

                    // The analytics label depends on isNewBadHtml for the item's uri.
                    Analytics.logEvent("Audio", "Show Track Info", isNewBadHtml(audioItem.uri) ?
                        "Valid 7.html" : "Invalid 7.html");
                }
            });
        }
    }
    
    private static boolean isExternalStorageMounted() {
        // Only the fully mounted state counts; read-only or absent storage fails the check.
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    private boolean isNewBadHtml(String audioItemUri) {
        // A null uri is never new; any other uri is new unless it equals mLastBadHtml.
        return audioItemUri != null && !audioItemUri.equals(mLastBadHtml);
    }

    private static String getAnalyticsEvent() {
        // Lower-casing "Audio" gives "audio_event".
        return "Audio".toLowerCase() + "_event";
    }

    private SharedPreferences getPrefs() {
        // A named preference file shared by the screens that open it under this name, unlike the
        // activity-private file used for list position.
        SharedPreferences prefs = 
            getSharedPreferences("com.belnorex.bible.king.james.AudioActivity", 
            Context.MODE_PRIVATE);
        return prefs;
    }

    // Save position of first (top-most) visible item
    private void saveListPosition() {
        if (mLayoutManager != null) {

            // Uses the first fully visible row; when none is fully visible, NO_POSITION falls back
            // to row 0.
            int index = mLayoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == RecyclerView.NO_POSITION) {
                index = 0;
            }
            SharedPreferences prefs =
                getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
               SharedPreferences.Editor editor = prefs.edit();
               if (editor != null) {
                   editor.putInt("listIndex", index);
                   if (mPlaylist != null) {
                       // Save player state and current track
                       editor.putString("playerState", mPlaylist.playerState.name());
                       editor.putInt("currentTrack", mPlaylist.getCurrentIndex());
                   }

                   editor.commit();
               }
            }
        }
    }
    
    // Restore position of first item
    private void restoreListPosition() {
            // Only the row index is restored, so the list lands with that row at the top rather
            // than at the exact old offset.
            SharedPreferences prefs =
                getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                final int index = prefs.getInt("listIndex", 0);
                if (mLayoutManager != null) {
                    mLayoutManager.scrollToPosition(index);
                }
            }
    }

    // Show the current playlist in the list and start any pending auto play
    private void refreshList() {
        // The adapter is created once with this activity as context and both listeners; later
        // calls only swap its playlist.
        if (mRecyclerView == null) {
            return;
        }
        if (mRecyclerView.getAdapter() == null) {
            mRecyclerView.setAdapter(new AudioListAdapter(this, this, this, mPlaylist, R.layout.audio_list_row_audio619340));
        }
        else {
            AudioListAdapter adapter = (AudioListAdapter) mRecyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(mPlaylist);
            }
        }
        restoreListPosition();
        // Without a service the auto-play request stays pending for onServiceConnected.
        if (mPlaylist != null && mAudioService != null) {
            if (mAutoPlayTrack >= 0) {
                boolean samePlaylist = mPlaylist.isSamePlaylist(mAudioService.getPlaylist());
                // Reads as stopped, or paused on another list, since && binds tighter than ||. A
                // service paused on this same list, or playing anything, is left alone; the
                // request is cleared either way.
                if (mAudioService.isStopped() || mAudioService.isPaused() && !samePlaylist) {
                    playTrack(mAutoPlayTrack);
                }
                mAutoPlayTrack = -1;
            }
            else {
                // With no pending list refresh nothing plays and the flag is left as it is.
                if (!mNeedsListRefresh) {
                    return;
                }
                boolean samePlaylist = mPlaylist.isSamePlaylist(mAudioService.getPlaylist());
                if (mAudioService.isStopped() || mAudioService.isPaused() && !samePlaylist) {
                    playTrack(0);
                }
            }
            mNeedsListRefresh = false;
        }
    }

    private void expandPlaylist() {
        // Send intent to expand playlist
        Intent intent = new Intent("com.belnorex.bible.king.james.Audio619340.PlaylistManager.action.EXPAND", null, 
            this.getApplicationContext(), Audio619340_PlaylistManager.class);

        // Set up expander
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        // Same id and settings as the static build in onCreate, so the expanded list counts as the
        // same playlist.
        expander.id = "Audio619340/playlist_2";
        expander.expandMode = Playlist.ExpandMode.AUTOMATIC;

        // Set shuffle mode to global preference
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.ownerClass = getClass().getName();

        // Share the playlist with the manager instead of putting it in the intent
        Audio619340_PlaylistManager.setSharedPlaylist(expander.build());

        // Set compiled in playlist resources
        intent.putExtra("com.belnorex.bible.king.james.PlaylistManager.extra.FILES_RES_ID", 
            R.array.Audio619340_track_files);
        intent.putExtra("com.belnorex.bible.king.james.PlaylistManager.extra.TITLES_RES_ID", 
            R.array.Audio619340_track_titles);
        intent.putExtra("com.belnorex.bible.king.james.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 
            R.array.Audio619340_track_descriptions);
        intent.putExtra("com.belnorex.bible.king.james.PlaylistManager.extra.TRACK_TYPES_RES_ID", 
            R.array.Audio619340_track_types);
        intent.putExtra("com.belnorex.bible.king.james.PlaylistManager.extra.FILENAME", "Audio619340_playlist.json");

        // Save the expanded playlist
        intent.putExtra("com.belnorex.bible.king.james.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(intent);

        // Stopped by the PLAYLIST_EXPANDED or ERROR_EXPANDING broadcast.
        startRefreshAnimation();
    }

    // Load saved playlist. If the saved data is older than the given age
    // then it will be re-expanded.
    private void loadPlaylist(long loadIfOlderThanMillis) {
        // Send intent to load saved playlist
        Intent intent = new Intent("com.belnorex.bible.king.james.Audio619340.PlaylistManager.action.LOAD", null, 
            this, Audio619340_PlaylistManager.class);
        intent.putExtra("com.belnorex.bible.king.james.PlaylistManager.extra.FILENAME", "Audio619340_playlist.json");
        // The outcome arrives as PLAYLIST_LOADED, which installs the list, or PLAYLIST_NOT_LOADED,
        // which triggers expandPlaylist.
        intent.putExtra("com.belnorex.bible.king.james.PlaylistManager.extra.MAX_AGE_MILLISECS", loadIfOlderThanMillis);

        startService(intent);
    }
}
