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
import android.media.AudioManager;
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

public class Audio177990 extends AndromoActivity implements View.OnClickListener, AudioListAdapter.ContextMenuListener, AudioListAdapter.ItemClickListener {
    private static boolean sInitialized = true;

    /**
     * Shared by every instance of this screen; checkAccess asks it, with the key "none", whether
     * the screen may open.
     */
    private static AndromoActivity.ActivityHelper checker = new AndromoActivity.ActivityHelper();

    private ImageButton mPlayButton;
    private ImageButton mPauseButton;
    private TextView mCurrentTimeView;
    private TextView mTotalTimeView;
    private TextView mTrackTitleView;
    /**
     * Last text given to setTrackTitle, kept even when the title view cannot be found; compared
     * with the no_track string to decide whether service text may replace it, and saved across
     * recreation.
     */
    private String mStatusText;
    private View mTrackInfoView;
    private SeekBar mSeekBar;
    /**
     * Visibility the blink timer applies on its next tick; it is flipped after each tick.
     */
    private boolean mBlinkVisible = false;
    private LocalBroadcastManager mBroadcastManager;
    private AudioServiceReceiver mAudioReceiver;
    private SetRingtoneReceiver mRingtoneReceiver;
    private PlaylistManagerReceiver mPlaylistReceiver;
    /**
     * True from onServiceConnected until a disconnect or onStop; mService can stay set while this
     * is false.
     */
    private boolean mServiceBound = false;
    /**
     * Marks a bindService call whose connection may not have arrived yet, so onStart does not bind
     * twice; onStop unbinds when either this or mServiceBound is set.
     */
    private boolean mBindRequested = false;
    /**
     * These three flags are read but never assigned after this point, so with these values the
     * ringtone, notification and alarm entries are not added to the context menu and their cases
     * in onContextItemSelected do nothing.
     */
    private boolean mRingtoneSettingAllowed = false;
    private boolean mNotificationSettingAllowed = false;
    private boolean mAlarmSettingAllowed = false;
    /**
     * Lets the context menu offer Share and lets that choice build a share intent.
     */
    private boolean mShareItemAllowed = true;
    /**
     * When true the toolbar share action is always shown with its icon; when false the item is
     * removed from the menu.
     */
    private boolean showShareAction = true;
    /**
     * Set when the framework retains a non-configuration instance; the next onPause clears it.
     */
    private boolean mRetainingConfig;
    /**
     * Asks for track 0 to start once both the playlist and the service are ready;
     * onServiceConnected and refreshPlaylistView each consume it, and mAutoPlayTrackIndex takes
     * precedence over it.
     */
    private boolean mAutoPlayPending;
    /**
     * Computed from the track resource arrays. When true the playlist is loaded from and saved to
     * a file through the playlist manager, onStop saves it and onRestart reloads it; when false it
     * is built directly from resources in onCreate.
     */
    private boolean mPlaylistIsExpandable;
    /**
     * Refresh item of the current options menu; null before the menu is created and whenever the
     * menu has no refresh item.
     */
    private MenuItem mRefreshActionItem;
    /**
     * Records a startRefreshing call made while mRefreshActionItem was null, so
     * onCreateOptionsMenu can expand the item once it exists; it also survives recreation through
     * the saved state.
     */
    private boolean mStartProgressWhenReady;
    /**
     * Keeps the refresh item in the options menu; set only for expandable playlists.
     */
    private boolean needRefreshAction;
    /**
     * Passed to AdGate.getTitle to build the fallback share text when no other text is found.
     */
    int playingIndex = -1;
    /**
     * Track index from the launching intent's AutoPlayTrack extra, read only on a fresh create so
     * that recreation does not play again; -1 means no request.
     */
    private int mAutoPlayTrackIndex = -1;
    /**
     * Action constant (RINGTONE, NOTIFICATION_SETTING or ALARM_SETTING) and track index waiting on
     * a permission prompt; -1 in both means nothing is pending, and every outcome of a prompt
     * resets them.
     */
    private int pendingRequestCode = -1;
    private int pendingItemIndex = -1;
    /**
     * Tint for play, pause, prev, next and the title and time texts, recomputed by
     * applyColorTheme; the shuffle and repeat indicators reuse it for their active state.
     */
    private int primaryColor = -536870913;
    /**
     * Tint for the inactive shuffle and repeat indicators; applyColorTheme starts it from
     * primaryColor.
     */
    private int secondaryColor = -536870913;
    /**
     * Background colour of the music_controls layout, last set by applyColors.
     */
    private int controlsColor;
    /**
     * This screen's own playlist. It is replaced by the manager's playlist after a load or
     * expansion, or by the service's object in onServiceConnected when both describe the same
     * playlist.
     */
    private Playlist mPlaylist;
    /**
     * Taken from the binder in onServiceConnected and kept after a disconnect; only onDestroy
     * clears it.
     */
    private AudioService mService;
    private AudioCacheService mCacheService;
    private TrackInfoLoader mCacheReceiver;
    private CacheSyncTask mCacheTask;
    private boolean mBoundCacheService;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Read from PodcastPreferences on every onStart.
     */
    private PlayerType mStreamType = PlayerType.STREAM;
    /**
     * Display rotation recorded in onCreate; -1 until then.
     */
    private int mRotation = -1;
    /**
     * Created during construction on the main thread, so runnables posted to it, such as the track
     * info result, run on the UI thread.
     */
    private final Handler handler = new Handler();

    /**
     * URI whose track info lookup is treated as bad; restored from saved state and compared by
     * isDifferentFromLastBad.
     */
    volatile String mLastBadHtml;
    /**
     * Track whose info is being looked up. It is set before DIALOG_GETTING_TRACK_INFO is shown,
     * cleared when the lookup ends, and saved as a parcelable so a recreated activity can resume
     * the lookup.
     */
    AudioItem mPendingAudioItem;
    /**
     * Lookup task in flight; cancelled when the progress dialog is cancelled or when the activity
     * is destroyed.
     */
    TrackInfoTask mTrackInfoTask;
    /**
     * Texts shown by the track info dialog; onPrepareDialog hides the row of each field that is
     * null or empty, and all of them are saved and restored across recreation.
     */
    String mTrackInfoTitle;
    String mTrackInfoAlbum;
    String mTrackInfoArtist;
    String mTrackInfoYear;
    String mTrackInfoShoutcast;
    String mTrackInfoDescription;
    /**
     * Scroll offset of the info dialog's text, reapplied after the dialog is filled again.
     */
    int mTrackInfoScrollY;
    /**
     * True while the track info dialog should be shown; cleared by its OK button or by cancelling
     * it.
     */
    boolean mShowingTrackInfo;
    /**
     * Created on first use and reused by showToast, which changes its text before each show
     * instead of making a new toast per message.
     */
    private Toast mToast = null;

    /**
     * Group ids for context menu items: the group picks the action in onContextItemSelected while
     * the item id carries the track index. RINGTONE, NOTIFICATION_SETTING and ALARM_SETTING also
     * serve as permission request codes.
     */
    private static final int RINGTONE = 1;
    private static final int NOTIFICATION_SETTING = 2;
    private static final int ALARM_SETTING = 3;
    private static final int SHARE = 4;
    private static final int TRACK_INFO = 6;
    private static final int DOWNLOAD_AND_PLAY = 11;
    private static final int ADD_TO_QUEUE = 12;
    private static final int REMOVE_FROM_QUEUE = 13;
    private static final int GOTO_PLAY = 14;
    private static final int GOTO_PAUSE = 15;
    private static final int PAUSE_TRACK = 16;
    private static final int STOP_TRACK = 17;
    private static final int REWIND_TRACK = 18;
    private static final int DELETE_CACHED_FILE = 19;

    /**
     * Values sent to SetRingtoneService as RINGTONE_TYPE; getSoundTypeName accepts only these
     * three and throws for any other.
     */
    private static final int SOUND_TYPE_RINGTONE = 1;
    private static final int SOUND_TYPE_NOTIFICATION = 2;
    private static final int SOUND_TYPE_ALARM = 4;

    /**
     * Request code for the system write-settings screen, distinct from the permission codes 1 to 3
     * so onActivityResult can tell the two apart.
     */
    private static final int REQUEST_WRITE_SETTINGS = 50;

    /**
     * Ids of the managed dialogs built in onCreateDialog and filled in onPrepareDialog.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_GETTING_TRACK_INFO = 3;

    /**
     * Connection to AudioService; onServiceConnected reconciles the two playlists and runs any
     * pending auto-play.
     */
    private ServiceConnection mConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            // The binder is cast to ServiceBinder and the service taken from serviceRef; the
            // result can be null, so the steps below check mService before use.
            mService = (AudioService)((ServiceBinder)service).serviceRef.get();
            mServiceBound = true;
            // Refreshed first, before the playlists are reconciled, so the controls show the
            // service's current state at once.
            refreshPlaybackUi();
            // onStop stops the blink, so it is started again here when the service is still paused
            // on this playlist.
            if (mService != null && isPlayingThisPlaylist()
                    && mService.getState() == AudioService.PlaybackState.Paused) {
                if (mBlinker != null) {
                    mBlinker.start();
                }
            }
            // If the service holds a non-empty playlist that is the same as ours, its object
            // replaces ours and the adapter shows it; if it holds none or an empty one, ours is
            // given to it; if it holds a different non-empty playlist, neither side changes.
            if (mPlaylist != null && mService != null) {
                Playlist newPlaylist = mService.getPlaylist();
                if (newPlaylist != null && newPlaylist.size() != 0) {
                    if (mPlaylist.isSamePlaylist(newPlaylist)) {
                        mPlaylist = newPlaylist;
                        // Each hand-over in this file resets startIndex to 0 and turns auto-resume
                        // off in this same order.
                        mService.startIndex = 0;
                        mService.setAutoResume(false);
                        AudioListAdapter adapter = (AudioListAdapter)recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(newPlaylist);
                        }
                    }
                } else {
                    mService.setPlaylist(mPlaylist);
                    mService.startIndex = 0;
                    mService.setAutoResume(false);
                }

                // A specific track from the launching intent wins over the generic request for
                // track 0, and both flags are cleared so auto-play happens only once. Unlike
                // refreshPlaylistView, no check of the service's state is made here.
                if (mAutoPlayTrackIndex >= 0) {
                    playTrack(mAutoPlayTrackIndex);
                    mAutoPlayTrackIndex = -1;
                    mAutoPlayPending = false;
                } else if (mAutoPlayPending) {
                    playTrack(0);
                    mAutoPlayPending = false;
                }
            }

            // getShuffleMode and getRepeatMode read the stored preference first, so the indicators
            // match the user's last choice.
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared; mService keeps its reference.
            mServiceBound = false;
        }
    };

    /**
     * Connection to AudioCacheService; on connect it sets the cache file, merges this screen's own
     * cache file, and starts a CacheSyncTask.
     */
    private ServiceConnection mCacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            mCacheService = (AudioCacheService)((ServiceBinder)service).serviceRef.get();
            mBoundCacheService = true;
            // setCurrentFile is called before mergeAndDelete with this screen's file, and the sync
            // task starts only after both.
            mCacheService.setCurrentFile("audio_cache.dat");
            mCacheService.mergeAndDelete("Audio177990_cache.dat");
            // The task reads the activity through this field, which must be set before execute.
            mCacheTask = new CacheSyncTask();
            mCacheTask.activity = Audio177990.this;
            mCacheTask.execute();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            mBoundCacheService = false;
            // Only the bound flag and mCacheReceiver are cleared; mCacheService keeps its
            // reference.
            mCacheReceiver = null;
        }
    };

    // toggles the current time view while playback is paused
    private BlinkTimer mBlinker = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            // Each tick applies mBlinkVisible and then flips it; starting from false, the first
            // tick hides the current time, the second shows it, and so on.
            if (mCurrentTimeView != null) {
                if (mBlinkVisible) {
                    mCurrentTimeView.setVisibility(View.VISIBLE);
                } else {
                    mCurrentTimeView.setVisibility(View.INVISIBLE);
                }
                mBlinkVisible = !mBlinkVisible;
            }
        }
    });

    /**
     * Polls the service's position once a second. It reposts itself only while the service is
     * playing, so the chain ends on pause or stop, and refreshPlaybackUi starts it again.
     */
    private Runnable mProgressUpdater = new Runnable() {
        @Override
        public final void run() {
            // Without a service nothing is updated and the chain ends.
            if (mService == null) {
                return;
            }
            if (mSeekBar != null) {
                int position = mService.getPosition();
                // A position of -1 shows 0:00 as the time text, while the raw value is still
                // handed to the seek bar.
                if (position != -1) {
                    mSeekBar.setProgress(position);
                    String timeText = TimeFormatter.format(position);
                    setCurrentTime(timeText);
                } else {
                    mSeekBar.setProgress(position);
                    String timeText = "0:00";
                    setCurrentTime(timeText);
                }
                if (mService.isPlaying()) {
                    mSeekBar.postDelayed(mProgressUpdater, 1000L);
                }
            }
        }
    };

    @Override
    protected final String getActivityType() {
        return "Audio"; //NON-NLS
    }

    /**
     * Lowercases "Audio" and appends the suffix, giving "audio_event".
     */
    private static String getEventName() {
        return "Audio".toLowerCase() + "_event"; //NON-NLS
    }

    @Override
    protected final void applyColors(int forContent, int forToolbar) {
        if (forContent != -1) {
            controlsColor = forContent;
            LinearLayout layout = (LinearLayout)findViewById(R.id.music_controls);
            if (layout != null) {
                layout.setBackgroundColor(controlsColor);
            }
        }
        applyColorTheme(forToolbar);
    }

    private boolean isPlayingThisPlaylist() {
        // True only when the service exists, this screen has a playlist, and the service's
        // playlist is the same one; most playback UI updates and all AudioServiceReceiver handling
        // depend on it.
        return mService != null && mPlaylist != null && mPlaylist.isSamePlaylist(mService.getPlaylist());
    }

    private SharedPreferences getPrefs() {
        // Private preferences file holding the REPEAT_MODE and PLAYLIST_MODE keys written by
        // setRepeatMode and setShuffleMode.
        return getSharedPreferences("com.belnorex.bible.king.james.AudioActivity", MODE_PRIVATE);
    }

    /**
     * Order of preference: stored value, then this playlist's mode, then the service's, then OFF.
     * Since loadRepeatMode supplies OFF when nothing is stored, the later fallbacks apply only if
     * getPrefs yields null.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode result = loadRepeatMode();
        if (result == null) {
            if (mPlaylist != null) {
                result = mPlaylist.repeatMode;
            } else if (mService != null) {
                result = mService.getRepeatMode();
            } else {
                result = Playlist.RepeatMode.OFF;
            }
        }
        return result;
    }

    /**
     * Same order as getRepeatMode, ending in SEQUENTIAL; the stored value wins whenever
     * preferences are available.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode result = loadShuffleMode();
        if (result == null) {
            if (mPlaylist != null) {
                result = mPlaylist.shuffleMode;
            } else if (mService != null) {
                result = mService.getShuffleMode();
            } else {
                result = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return result;
    }

    private Playlist.RepeatMode loadRepeatMode() {
        Playlist.RepeatMode result = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            // The default is the name of OFF, so an unset key yields OFF rather than null.
            String name = prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()); //NON-NLS
            // valueOf throws IllegalArgumentException when the stored name is not a RepeatMode
            // constant; names are written with name(), so renaming a constant breaks values stored
            // earlier.
            result = Playlist.RepeatMode.valueOf(name);
        }
        return result;
    }

    private Playlist.ShuffleMode loadShuffleMode() {
        Playlist.ShuffleMode result = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            String name = prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()); //NON-NLS
            // Same rule as loadRepeatMode: a missing key yields SEQUENTIAL, and a name that is not
            // a ShuffleMode constant throws.
            result = Playlist.ShuffleMode.valueOf(name);
        }
        return result;
    }

    @Override
    public final void onItemClick(int index) {
        // Negative indexes are ignored.
        if (index < 0) {
            return;
        }
        playTrack(index);

        getEventName();
        getString(R.string.Audio177990_activity_title);
        Analytics.trackEvent("Audio", "Play", "Audio177990");
    }

    /**
     * Selects the track in this playlist first, so the selection moves even without a service,
     * then asks the service to play it. Nothing is sent when the adapter has no item at that index
     * or no service reference exists.
     */
    private void playTrack(int trackIndex) {
        if (mPlaylist != null) {
            mPlaylist.setCurrentIndex(trackIndex);
        }
        // Here the adapter, not the playlist, decides whether the index holds an item; a null item
        // ends the method.
        AudioListAdapter adapter = (AudioListAdapter)recyclerView.getAdapter();
        AudioItem item = null;
        if (adapter != null) {
            item = (AudioItem)(adapter.getItem(trackIndex));
        }
        if (item == null) {
            return;
        }

        // The playlist is handed to the service before the play intent is started, with the usual
        // startIndex and auto-resume reset.
        if (mService != null) {
            mService.setPlaylist(mPlaylist);
            mService.startIndex = 0;
            mService.setAutoResume(false);
            // The intent uses the service's own play action and names the service's class
            // explicitly; the track travels as TRACK_INDEX.
            Intent order = new Intent(mService.getPlayAction(), null, this, mService.getClass());
            order.putExtra("com.belnorex.bible.king.james.extra.TRACK_INDEX", trackIndex);
            startService(order);
            // Dropped so the next setTrackTitle looks the view up again.
            mTrackTitleView = null;
            // After a disconnect mService is still set but mServiceBound is false, so the same
            // intent is used to bind again; otherwise the UI is refreshed at once.
            if (!mServiceBound) {
                mBindRequested = true;
                bindService(order, mConnection, Context.BIND_AUTO_CREATE);
            } else {
                refreshPlaybackUi();
            }
        }
    }

    private boolean isDifferentFromLastBad(final String htmlText) {
        // The volatile field is read once into a local so the comparison uses a single value. A
        // null htmlText gives false; with no last bad value, any non-null text gives true.
        final String lastBad = mLastBadHtml;
        return htmlText != null && !htmlText.equals(lastBad);
    }

    /**
     * Needs a bound cache service and a non-empty name; the name is resolved through getFilePath
     * and the file checked on disk. CacheSyncTask calls it from its worker thread.
     */
    private boolean isCachedFilePresent(String path) {
        return mCacheService != null && path != null && path.length() > 0
                && new File(mCacheService.getFilePath(path)).exists();
    }

    private static boolean isExternalStorageMounted() {
        // True only when the external storage state equals MEDIA_MOUNTED.
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Checks run in order: external storage, a playlist, a valid index with an item, not a live
     * stream, and for ringtones a phone radio; the first failing check shows a long toast.
     * Otherwise SetRingtoneService is started with the item, the playlist folder and the sound
     * type.
     */
    private void setRingtone(int which, int type) {
        // getSoundTypeName throws for unknown types, so type must be one of the SOUND_TYPE
        // constants before any message is built.
        if (!isExternalStorageMounted()) {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
                getSoundTypeName(type)), Toast.LENGTH_LONG).show();
            return;
        }
        if (mPlaylist != null) {
            AudioItem item = null;
            // An invalid index leaves item null and ends in the could-not-get-item toast.
            if (mPlaylist.isValidIndex(which)) {
                item = mPlaylist.getItem(which);
            }
            if (item != null) {
                if (item.type.isLiveStream()) {
                    Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
                        getSoundTypeName(type)), Toast.LENGTH_LONG).show();
                } else if (!hasPhoneService() && type == SOUND_TYPE_RINGTONE) {
                    // Only the ringtone type needs telephony; notification and alarm sounds may be
                    // set without it.
                    Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                } else {
                    Intent order = new Intent(this, SetRingtoneService.class);
                    order.putExtra("com.belnorex.bible.king.james.SetRingtoneService.AUDIO_ITEM", item);
                    order.putExtra("com.belnorex.bible.king.james.SetRingtoneService.AUDIO_FOLDER", mPlaylist.folder);
                    order.putExtra("com.belnorex.bible.king.james.SetRingtoneService.RINGTONE_TYPE", type);
                    startService(order);
                }
            } else {
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
    }

    private String getSoundTypeName(int type) {
        int resId = 0;
        switch (type) {
            case SOUND_TYPE_RINGTONE:
                resId = R.string.ringtone;
                break;
            case SOUND_TYPE_NOTIFICATION:
                resId = R.string.notification_sound;
                break;
            case SOUND_TYPE_ALARM:
                resId = R.string.alarm_sound;
                break;
            // Callers pass only the three SOUND_TYPE constants; any other value ends here in an
            // exception.
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return getString(resId);
    }

    /**
     * The view is looked up lazily and cached; mStatusText is updated even when the view cannot be
     * found, so later checks see the intended text.
     */
    private void setTrackTitle(String title) {
        mStatusText = title;
        if (mTrackTitleView == null) {
            mTrackTitleView = (TextView)findViewById(R.id.track_title);
        }
        if (mTrackTitleView != null) {
            mTrackTitleView.setText(title);
        }
    }

    /**
     * Same lazy lookup as setTrackTitle; nothing is shown when the layout has no time_current
     * view.
     */
    private void setCurrentTime(String time) {
        if (mCurrentTimeView == null) {
            mCurrentTimeView = (TextView)findViewById(R.id.time_current);
        }
        if (mCurrentTimeView != null) {
            mCurrentTimeView.setText(time);
        }
    }

    private void setTotalTime(String time) {
        if (mTotalTimeView == null) {
            mTotalTimeView = (TextView)findViewById(R.id.time_total);
        }
        if (mTotalTimeView != null) {
            mTotalTimeView.setText(time);
        }
    }

    /**
     * Stops the blink and forces the time visible, since a tick may have left it hidden; does
     * nothing until the time view has been looked up.
     */
    private void stopBlinking() {
        if (mBlinker != null && mCurrentTimeView != null) {
            mBlinker.stop();
            mCurrentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Null or empty messages are dropped.
     */
    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            if (mToast == null) {
                mToast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (mToast != null) {
                mToast.setText(message);
                mToast.show();
            }
        }
    }

    /**
     * Exactly one of play and pause is shown: pause only when playing is reported and the service
     * is on this playlist. A different playlist playing in the service therefore still shows play
     * here.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        boolean playingThisPlaylist = isPlaying && isPlayingThisPlaylist();
        if (mPlayButton == null) {
            mPlayButton = (ImageButton)findViewById(R.id.play);
        }
        if (mPlayButton != null) {
            if (playingThisPlaylist) {
                mPlayButton.setVisibility(View.GONE);
            } else {
                mPlayButton.setVisibility(View.VISIBLE);
            }
        }
        if (mPauseButton == null) {
            mPauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (mPauseButton != null) {
            if (playingThisPlaylist) {
                mPauseButton.setVisibility(View.VISIBLE);
            } else {
                mPauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * A color of -1 takes the primary tint from the toolbar theme's text colour when that theme
     * attribute exists; any other value is used directly. The secondary tint starts equal to the
     * primary and is replaced by the theme's secondary text colour, derived from the primary, when
     * the theme exists.
     */
    private void applyColorTheme(final int color) {
        int color2 = color;
        // If color is -1 and the theme attribute is absent, primaryColor keeps its previous value.
        if (color == -1) {
            int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                color2 = ThemeUtils.resolveColor(ThemeUtils.wrapTheme(this, toolbarTheme), R.attr.colorPrimary);
                primaryColor = ThemeUtils.getTextColor(ThemeUtils.wrapTheme(this, toolbarTheme));
            }
        } else {
            primaryColor = color2;
        }
        secondaryColor = primaryColor;
        // The toolbar theme is resolved again whatever color was, so an explicit colour still gets
        // a theme-derived secondary tint.
        int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            color2 = ThemeUtils.resolveColor(ThemeUtils.wrapTheme(this, toolbarTheme), R.attr.colorPrimary);
            secondaryColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.wrapTheme(this, toolbarTheme), primaryColor);
        }
        // Play, pause, prev, next and the three texts take the primary tint; the shuffle and
        // repeat indicators take the secondary one until their update methods recolour them by
        // mode.
        ImageView view = (ImageView)findViewById(R.id.play);
        if (view != null) {
            view.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        view = (ImageView)findViewById(R.id.pause);
        if (view != null) {
            view.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        TextView textView = (TextView)findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(primaryColor);
        }
        textView = (TextView)findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(primaryColor);
        }
        view = (ImageView)findViewById(R.id.prev);
        if (view != null) {
            view.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        view = (ImageView)findViewById(R.id.next);
        if (view != null) {
            view.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        view = (ImageView)findViewById(R.id.indicator_shuffle);
        if (view != null) {
            view.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }
        view = (ImageView)findViewById(R.id.indicator_repeat);
        if (view != null) {
            view.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }
        textView = (TextView)findViewById(R.id.time_total);
        if (textView != null) {
            textView.setTextColor(primaryColor);
        }
    }

    /**
     * Starts a full rebuild: a playlist carrying the id, the current shuffle and repeat modes and
     * this class name is handed to the manager, which is then started with the resource ids of the
     * track arrays. The answer arrives as PLAYLIST_EXPANDED or ERROR in PlaylistManagerReceiver.
     */
    private void expandPlaylist() {
        Intent order = new Intent("com.belnorex.bible.king.james.Audio177990.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio177990_PlaylistManager.class);

        // Built from only the id, the modes and the owner class; no tracks are added here.
        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
        builder.id = "Audio177990/playlist_113"; //NON-NLS
        builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        String className = getClass().getName();
        builder.ownerClass = className;
        Playlist playlist = builder.build();
        // Handed over through a static before the service is started.
        Audio177990_PlaylistManager.setLastPlaylist(playlist);

        order.putExtra("com.belnorex.bible.king.james.PlaylistManager.extra.FILES_RES_ID", R.array.Audio177990_track_files);
        order.putExtra("com.belnorex.bible.king.james.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio177990_track_titles);
        order.putExtra("com.belnorex.bible.king.james.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio177990_track_descriptions);
        order.putExtra("com.belnorex.bible.king.james.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio177990_track_types);
        order.putExtra("com.belnorex.bible.king.james.PlaylistManager.extra.FILENAME", "Audio177990_playlist.json"); //NON-NLS
        // The result is flagged to be saved after expanding; the EXPANDED handler, unlike the
        // LOADED one, does not call savePlaylist itself.
        order.putExtra("com.belnorex.bible.king.james.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(order);

        // Shows refresh progress until stopRefreshing runs on PLAYLIST_EXPANDED or on an ERROR
        // with ERROR_EXPANDING status.
        startRefreshing();
    }

    /**
     * Creates the adapter on first use, with this activity as all three listeners, and afterwards
     * only swaps its playlist; then restores the saved scroll position and consumes a pending
     * auto-play.
     */
    private void refreshPlaylistView() {
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new AudioListAdapter(this,
                    this, this, mPlaylist, R.layout.audio_list_row_audio177990));
        } else {
            AudioListAdapter adapter = (AudioListAdapter)recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(mPlaylist);
            }
        }
        restoreScrollPosition();
        // Without both a playlist and a service the auto-play flags are kept, so
        // onServiceConnected can consume them later.
        if (mPlaylist == null || mService == null) {
            // nothing to auto-play without a playlist and a connected service
        } else if (mAutoPlayTrackIndex >= 0) {
            boolean samePlaylist = mPlaylist.isSamePlaylist(mService.getPlaylist());
            // Auto-play starts only if the service is stopped, or paused on a different playlist;
            // any playing session and a paused session of this playlist are left alone. Example:
            // service paused on this playlist with AutoPlayTrack 3, so nothing plays and the
            // request is dropped.
            if (mService.isStopped() ||
                    mService.isPaused() && !samePlaylist) {
                playTrack(mAutoPlayTrackIndex);
            }
            // Cleared whether or not a track was started, so the request is tried only once.
            mAutoPlayTrackIndex = -1;
            mAutoPlayPending = false;
        } else if (mAutoPlayPending) {
            boolean samePlaylist = mPlaylist.isSamePlaylist(mService.getPlaylist());
            if (mService.isStopped() ||
                    mService.isPaused() && !samePlaylist) {
                playTrack(0);
            }
            mAutoPlayPending = false;
        }
    }

    /**
     * Background pass that reconciles cache records with the files on disk and with the service's
     * playback state, returning a Boolean that says whether any record changed.
     */
    final class CacheSyncTask extends AsyncTask {
        /**
         * Set by the creator before execute; the activity's fields are then read from the worker
         * thread.
         */
        Audio177990 activity;

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final Object doInBackground(Object[] params) {
            Playlist playlist = activity.mPlaylist;
            AudioService service = activity.mService;
            boolean modified = false;
            // Without both a playlist and a bound cache service the task changes nothing and
            // reports false.
            if (playlist != null && activity.mCacheService != null) {
                boolean cachingEnabled = CacheSettings.isCacheEnabled();
                boolean autoDownload = CacheSettings.isAutoDownloadEnabled();

                // With a service, playback states are also written; without one only file presence
                // is reconciled.
                if (service != null) {
                    boolean playlistPlaying = activity.mPlaylist.isSamePlaylist(service.getPlaylist());
                    AudioItem playingItem;
                    if (playlistPlaying) {
                        playingItem = service.getCurrentItem();
                    } else {
                        // When the service plays another playlist, items are compared with
                        // AudioItem.empty() instead of a current item.
                        playingItem = AudioItem.empty();
                    }

                    int trackCount = activity.mPlaylist.size();
                    // The loop checks isCancelled on each pass, so the cancel in onStop ends it
                    // between items.
                    for (int i = 0; i < trackCount && !isCancelled(); i += 1) {
                        AudioItem currentItem = activity.mPlaylist.getItem(i);
                        if (currentItem != null) {
                            String itemUri = currentItem.uri;
                            boolean uriIsCurrent = currentItem.isSameAs(playingItem);
                            // Only tracks whose URI the cache service knows have their records
                            // checked.
                            if (activity.mCacheService.isAvailable(itemUri)) {
                                CacheItem cacheItem = activity.mCacheService.getItem(itemUri);
                                // A cached record stays cached only if caching is enabled and its
                                // file exists; otherwise its flag is cleared.
                                if (cacheItem.cached) {
                                    // is caching enabled and does the file exist?
                                    if (!(cachingEnabled && activity.isCachedFilePresent(cacheItem.fileName))) {
                                        activity.mCacheService.setItemFlag(itemUri, false);
                                        modified = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    // is caching enabled and does the file exist?
                                    if (cachingEnabled && activity.isCachedFilePresent(cacheItem.fileName)) {
                                        // A DOWNLOADED record not yet flagged gets the flag when
                                        // its file is present, or falls back to NONE; either way
                                        // it counts as a change.
                                        activity.mCacheService.setItemFlag(itemUri, true);
                                    } else {
                                        activity.mCacheService.setItemStatus(itemUri, CacheItem.CacheState.NONE);
                                    }
                                    modified = true;
                                }
                                // status is read from the cacheItem fetched before the updates
                                // above.
                                CacheItem.CacheState status = cacheItem.state;
                                // With auto-download on, queued tracks that are downloadable and
                                // not live streams are started.
                                if (autoDownload && status == CacheItem.CacheState.QUEUED) {
                                    if (currentItem.isDownloadable() && !currentItem.type.isLiveStream()) {
                                        activity.mCacheService.download(currentItem.uri);
                                    }
                                } else if ((status == CacheItem.CacheState.PLAYING ||
                                        status == CacheItem.CacheState.STREAMING) &&
                                        (!playlistPlaying || !uriIsCurrent)) {
                                    // A record still marked PLAYING or STREAMING that is not the
                                    // service's current item on this playlist is set to STOPPED.
                                    activity.mCacheService.setItemStatus(itemUri, CacheItem.CacheState.STOPPED);
                                    modified = true;
                                }
                            }
                            // The current item gets STREAMING, PLAYING or PAUSED from the service
                            // whether or not the cache service knows its URI; a stopped service
                            // leaves it unchanged.
                            if (playlistPlaying && uriIsCurrent) {
                                if (service.isPlaying()) {
                                    if (service.isStreaming()) {
                                        activity.mCacheService.setItemStatus(itemUri, CacheItem.CacheState.STREAMING);
                                    } else {
                                        activity.mCacheService.setItemStatus(itemUri, CacheItem.CacheState.PLAYING);
                                    }
                                    modified = true;
                                } else if (service.isPaused()) {
                                    activity.mCacheService.setItemStatus(itemUri, CacheItem.CacheState.PAUSED);
                                    modified = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a service, only the cached flag and the DOWNLOADED state are
                    // reconciled; playback states are not touched.
                    int trackCount = activity.mPlaylist.size();
                    for (int i = 0; i < trackCount && !isCancelled(); i += 1) {
                        AudioItem currentItem = activity.mPlaylist.getItem(i);
                        if (currentItem != null) {
                            String itemUri = currentItem.uri;
                            if (activity.mCacheService.isAvailable(itemUri)) {
                                CacheItem cacheItem = activity.mCacheService.getItem(itemUri);
                                if (cacheItem.cached) {
                                    // is caching enabled and does the file exist?
                                    if (!(cachingEnabled && activity.isCachedFilePresent(cacheItem.fileName))) {
                                        activity.mCacheService.setItemFlag(itemUri, false);
                                        modified = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    // is caching enabled and does the file exist?
                                    if (cachingEnabled && activity.isCachedFilePresent(cacheItem.fileName)) {
                                        activity.mCacheService.setItemFlag(itemUri, true);
                                    } else {
                                        activity.mCacheService.setItemStatus(itemUri, CacheItem.CacheState.NONE);
                                    }
                                    modified = true;
                                }
                            }
                        }
                    }
                }
            } else if (activity.mPlaylist != null) {
                AudioCacheService cacheService = activity.mCacheService;
            }
            // Boxed into a Boolean, so onPostExecute never receives null.
            return modified;
        }

        @Override
        protected final void onPostExecute(Object result) {
            // onPostExecute runs on the UI thread; the list is redrawn only when something changed
            // and the task was not cancelled.
            Boolean modified = (Boolean)result;
            if (!isCancelled() && modified && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * A null TelephonyManager counts as having phone service; only PHONE_TYPE_NONE returns false,
     * which blocks setting a ringtone.
     */
    private boolean hasPhoneService() {
        TelephonyManager manager = (TelephonyManager)getSystemService(TELEPHONY_SERVICE);
        return manager == null || manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * SEQUENTIAL shows the shuffle icon in the secondary tint; SHUFFLE keeps the current icon and
     * uses the primary tint; any other mode gets the SEQUENTIAL look.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
        ImageButton buttonView = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (buttonView != null) {
            int color = 0;
            switch (mode) {
                case SEQUENTIAL:
                    buttonView.setImageDrawable(getResources().
                            getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = secondaryColor;
                    break;
                case SHUFFLE:
                    color = primaryColor;
                    break;
                default:
                    buttonView.setImageDrawable(getResources().
                            getDrawable(R.drawable.ic_shuffle_black_24dp));
                    buttonView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            buttonView.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Applies the mode to this playlist and to the service's, updates the indicator, stores the
     * mode and optionally toasts. With SHUFFLE this playlist is always reshuffled, while the
     * service's is reshuffled only if its order then differs from ours, so one object shared by
     * both is not shuffled twice.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String toastMessage) {
        if (mPlaylist != null) {
            mPlaylist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                mPlaylist.shuffle();
            }
        }
        Playlist servicePlaylist = null;
        if (mService != null) {
            servicePlaylist = mService.getPlaylist();
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                // With no playlist of our own, the service's playlist is always reshuffled.
                boolean serviceIsDifferent = mPlaylist != null ? !servicePlaylist.hasSameOrder(mPlaylist) : true;
                if (serviceIsDifferent) {
                    servicePlaylist.shuffle();
                }
            }
        }

        updateShuffleIndicator(mode);

        // commit writes the preference synchronously, so the next getShuffleMode reads the new
        // value.
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }

        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    /**
     * OFF shows the repeat icon in the secondary tint; ONE_TRACK the repeat-one icon and
     * ALL_TRACKS the repeat icon, both in the primary tint; unknown modes fall back to the OFF
     * look.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode mode) {
        ImageView indicator = (ImageView)findViewById(R.id.indicator_repeat);
        if (indicator != null) {
            int color = 0;
            switch (mode) {
                case OFF:
                    indicator.setImageDrawable(getResources().
                            getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = secondaryColor;
                    break;
                case ONE_TRACK:
                    indicator.setImageDrawable(getResources().
                            getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = primaryColor;
                    break;
                // The theme colour set in this case is replaced by the primary tint after the
                // switch.
                case ALL_TRACKS:
                    indicator.setImageDrawable(getResources().
                            getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    color = primaryColor;
                    break;
                default:
                    indicator.setImageDrawable(getResources().
                            getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            indicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * The service is told first, then this playlist, which can be a different object from the
     * service's; the indicator and stored preference follow, and a toast only for non-empty text.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String toastMessage) {
        if (mService != null) {
            mService.setRepeatMode(mode);
        }
        if (mPlaylist != null) {
            mPlaylist.repeatMode = mode;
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

        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    /**
     * Reads from the activity's own preferences, not getPrefs; with nothing saved the list scrolls
     * to the top.
     */
    private void restoreScrollPosition() {
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            int listIndex = prefs.getInt("listIndex", 0);   //NON-NLS
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    private void saveScrollPosition() {
        if (layoutManager != null) {
            // First fully visible row; NO_POSITION, as with an empty list, is stored as 0.
            int firstPosition = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstPosition == RecyclerView.NO_POSITION) {
                firstPosition = 0;
            }
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", firstPosition);   //NON-NLS
                    if (mPlaylist != null) {
                        // The player state and current index are stored in the same activity
                        // preferences next to the scroll position.
                        editor.putString("playerState", mPlaylist.playerState.name());
                        editor.putInt("currentTrack", mPlaylist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * Hands mPlaylist to the manager through the static and asks it to save to
     * Audio177990_playlist.json; the reply is PLAYLIST_SAVED or ERROR.
     */
    private void savePlaylist() {
        Intent order = new Intent("com.belnorex.bible.king.james.Audio177990.PlaylistManager.action.SAVE", null, this,
                Audio177990_PlaylistManager.class);
        order.putExtra("com.belnorex.bible.king.james.PlaylistManager.extra.FILENAME", "Audio177990_playlist.json"); //NON-NLS
        Audio177990_PlaylistManager.setLastPlaylist(mPlaylist);
        startService(order);
    }

    /**
     * Rebuilds the playback controls from the service. Without a service on this playlist
     * everything resets to 0:00 and no_track; otherwise the seek bar is enabled, sized and
     * positioned from the current track, the title filled in if none is shown, the updater started
     * while playing and a seek listener installed.
     */
    private void refreshPlaybackUi() {
        // Looked up again on each call because onStop drops the reference; when the layout has no
        // seek bar nothing here changes.
        mSeekBar = (SeekBar)findViewById(R.id.seekbar);
        if (mSeekBar != null) {
            if (mService == null || !isPlayingThisPlaylist()) {
                mSeekBar.setEnabled(false);
                mSeekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTime("0:00");
                setTotalTime("0:00");
                setTrackTitle(getString(R.string.no_track));
                stopBlinking();
                // recyclerView is set in onCreate, which runs before any caller.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                mSeekBar.setEnabled(true);
                if (mService.hasTrack()) {
                    int duration = mService.getDuration();
                    mSeekBar.setMax(duration);

                    // Service text replaces only an absent or no_track title, so an error message
                    // or text from a later broadcast stays.
                    if (mTrackTitleView == null ||
                            mStatusText == null ||
                            mStatusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(mService.getNowPlayingText());
                    }

                    int position = mService.getPosition();
                    String timeText;
                    // A position of -1 shows as progress 0 and 0:00.
                    if (position != -1) {
                        mSeekBar.setProgress(position);
                        timeText = TimeFormatter.format(position);
                    } else {
                        mSeekBar.setProgress(0);
                        timeText = "0:00";
                    }
                    setCurrentTime(timeText);

                    // Duration is read again for the label; -1 shows 0:00.
                    duration = mService.getDuration();
                    timeText = "0:00";
                    if (duration != -1) {
                        timeText = TimeFormatter.format(duration);
                    }
                    setTotalTime(timeText);

                    // Starts the once-a-second updater, which stops reposting itself when playback
                    // stops.
                    if (mService.isPlaying()) {
                        mSeekBar.postDelayed(mProgressUpdater, 1000L);
                    }
                } else {
                    // A service without a current track leaves the seek bar enabled at 0.
                    mSeekBar.setProgress(0);
                }
                mSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        // Only user drags seek; the playlist is checked again at drag time because
                        // the service may have switched playlists since the listener was set. The
                        // time label follows the thumb even when no seek is sent.
                        if (fromUser && mService != null) {
                            if (isPlayingThisPlaylist()) {
                                mService.seekTo(progress);
                            }
                            setCurrentTime(TimeFormatter.format(progress));
                        }
                    }
                });
                // Button state comes last, from the service's current playing flag.
                updatePlayPauseButtons(mService.isPlaying());
            }
        }
    }

    /**
     * Asks the manager to load Audio177990_playlist.json, passing maxAge in milliseconds; callers
     * use 86400000 (one day) or 0. The answer is PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
     */
    private void loadPlaylist(long maxAge) {
        Intent order = new Intent("com.belnorex.bible.king.james.Audio177990.PlaylistManager.action.LOAD", null, this,
                Audio177990_PlaylistManager.class);
        order.putExtra("com.belnorex.bible.king.james.PlaylistManager.extra.FILENAME", "Audio177990_playlist.json"); //NON-NLS
        order.putExtra("com.belnorex.bible.king.james.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(order);
    }

    /**
     * Clears mStartProgressWhenReady so that a menu created later does not replay a startRefreshing
     * that has since been superseded.
     */
    private void stopRefreshing() {
        if (mRefreshActionItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(mRefreshActionItem);
        }
        mStartProgressWhenReady = false;
    }

    private void startRefreshing() {
        // With the menu item available the action view is expanded at once; otherwise the request
        // is remembered for onCreateOptionsMenu.
        if (mRefreshActionItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(mRefreshActionItem);
            mStartProgressWhenReady = false;
        } else {
            mStartProgressWhenReady = true;
        }
    }

    /**
     * Builds the share line for an item and wraps it in the listening_to string. With a title,
     * artist, album and year are added in brackets: artist "B" and year "1990" give "T (B, 1990)",
     * album "A" alone gives "T (A)", year alone gives "T (1990)". Without a title the URI alone is
     * used.
     */
    private String getShareText(AudioItem item) {
        String shareText = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                if (hasArtist || hasAlbum || hasYear) {
                    String details = title + " (";
                    if (hasArtist) {
                        details += artist;
                        if (hasAlbum) {
                            details += ", " + album;
                        }
                        if (hasYear) {
                            details += ", " + year;
                        }
                    } else if (!hasAlbum) {
                        if (hasYear) {
                            details += year;
                        }
                    } else {
                        details += album;
                        if (hasYear) {
                            details += ", " + year;
                        }
                    }
                    title = details + ")";
                }
                // Remote items add their URI; title is non-empty here, so a space always separates
                // the two.
                if (item.isRemote()) {
                    shareText = (title.length() > 0 ? title + " " : title) + item.uri;
                } else {
                    shareText = title;
                }
            } else {
                String uri = item.uri;
                if (uri != null && uri.length() > 0) {
                    shareText = item.uri;
                }
            }
        }
        // A null item, or one with neither title nor URI, still yields the listening_to string
        // with empty text.
        return getString(R.string.listening_to, shareText);
    }

    /**
     * Called when a lookup ends; the work is posted to the handler so dialog changes run on the UI
     * thread. The lookup fields are cleared at once, before the post runs.
     */
    void showTrackInfo(final AudioItem itemToShowInfoFor,
                               final TrackMetadata2 shoutcastInfo) {
        mTrackInfoTask = null;
        mPendingAudioItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    // The progress dialog is discarded, so a later showDialog creates it afresh.
                    removeDialog(DIALOG_GETTING_TRACK_INFO);
                    String shoutcastText = "";
                    if (shoutcastInfo != null &&
                            shoutcastInfo != TrackMetadata2.empty()) {
                        // Metadata is used only when it is not the very object returned by
                        // TrackMetadata2.empty(); a non-empty song title is added below the track
                        // title after a blank line.
                        String newLineString = System.getProperty("line.separator");
                        String title = itemToShowInfoFor.title;
                        if (shoutcastInfo.getSongTitle().length() > 0) {
                            title += newLineString + newLineString + shoutcastInfo.getSongTitle();
                        }
                        mTrackInfoTitle = title;
                        shoutcastText = "";
                        // A non-zero status reads as online; current and unique listeners, peak,
                        // maximum and bitrate follow on separate lines.
                        shoutcastText += getString(shoutcastInfo.status != 0 ?
                                R.string.metadata_status_online : R.string.metadata_status_offline);
                        shoutcastText += newLineString;
                        shoutcastText += getString(R.string.metadata_current_listeners,
                                shoutcastInfo.currentListeners, shoutcastInfo.uniqueListeners);
                        shoutcastText += newLineString;
                        shoutcastText += getString(R.string.metadata_peak_listeners,
                                shoutcastInfo.peakListeners);
                        shoutcastText += newLineString;
                        shoutcastText += getString(R.string.metadata_max_listeners,
                                shoutcastInfo.maxListeners);
                        shoutcastText += newLineString;
                        shoutcastText += getString(R.string.metadata_bitrate, shoutcastInfo.bitrate);
                    } else {
                        mTrackInfoTitle = itemToShowInfoFor.title;
                    }
                    mTrackInfoShoutcast = shoutcastText;
                    // Artist, album and year are always blanked here, so their rows are hidden;
                    // only title, stream text and description can show.
                    mTrackInfoArtist = "";
                    mTrackInfoAlbum = "";
                    mTrackInfoYear = "";
                    mTrackInfoDescription = itemToShowInfoFor.description;

                    // A freshly shown dialog starts scrolled to the top.
                    mTrackInfoScrollY = 0;
                    mShowingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                    // The analytics label records whether the item's URI differs from the last bad
                    // one.
                    Analytics.logEvent("Audio", "Show Track Info",
                            isDifferentFromLastBad(itemToShowInfoFor.uri) ?
                            "Valid 7.html" : "Invalid 7.html");
                }
            });
        }
    }

    /**
     * Ends the lookup: nothing runs or is pending any more.
     */
    void clearTrackInfo() {
        mTrackInfoTask = null;
        mPendingAudioItem = null;
    }

    void refreshTrackInfo() {
        // Only the scroll offset is reset; the info texts are kept.
        mTrackInfoScrollY = 0;
    }

    /**
     * The info dialog is built afresh for the new info.
     */
    void prepareTrackInfoDialog() {
        removeDialog(DIALOG_TRACK_INFO);
    }

    @Override
    public final String[] getActivityClasses() {
        // Class names come from the activity_000_classes string array resource.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * First step for setting a sound when system settings are not writable: it remembers the
     * action and track, asks for confirmation, and on OK opens the system screen that grants
     * write-settings access for this package. The answer comes back in onActivityResult with
     * REQUEST_WRITE_SETTINGS.
     */
    private void requestWriteSettingsPermission(final int option, final int index) {
        pendingRequestCode = option;
        pendingItemIndex = index;
        this.showConfirmDialog(this.getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(final DialogInterface dialog, final int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.belnorex.bible.king.james"));
                                startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
                                break;
                            // Cancel and any other button clear the pending request, as does
                            // dismissing the dialog.
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingRequestCode = -1;
                                pendingItemIndex = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingItemIndex = -1;
                    }
                });
    }

    private boolean canWriteSettings() {
        boolean result = true;
        // Below API level 23 (M) there is no runtime check and the answer is true.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            result = Settings.System.canWrite(this);
        }
        return result;
    }

    /**
     * Second step: with external storage write permission already granted the sound is set at
     * once; otherwise the permission is requested, after a rationale dialog when the system says
     * one should be shown. The result arrives in onRequestPermissionsResult with the action
     * constant as its request code.
     */
    private void requestWritePermission(int requestCode, int index) {
        pendingRequestCode = requestCode;
        pendingItemIndex = index;
        boolean writable = ContextCompat.checkSelfPermission(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;
        if (!writable) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                this.showConfirmDialog(this.getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(final DialogInterface dialog, final int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // Reads pendingRequestCode when OK is pressed; this method
                                        // set it just before the dialog.
                                        ActivityCompat.requestPermissions(Audio177990.this,
                                                new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingRequestCode);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        pendingRequestCode = -1;
                                        pendingItemIndex = -1;
                                        break;
                                }
                            }
                        }, new DialogInterface.OnCancelListener() {
                             @Override
                             public final void onCancel(DialogInterface dialog) {
                                 pendingRequestCode = -1;
                                 pendingItemIndex = -1;
                             }
                         });
            } else {
                ActivityCompat.requestPermissions(this,
                        new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode
                );
            }
        } else {
            // Already granted: the action runs with the stored index, and the pending state is
            // cleared at once.
            switch (requestCode) {
                case RINGTONE:
                    setRingtone(pendingItemIndex, SOUND_TYPE_RINGTONE);
                    break;
                case NOTIFICATION_SETTING:
                    setRingtone(pendingItemIndex, SOUND_TYPE_NOTIFICATION);
                    break;
                case ALARM_SETTING:
                    setRingtone(pendingItemIndex, SOUND_TYPE_ALARM);
                    break;
                default:
                    break;
            }
            pendingRequestCode = -1;
            pendingItemIndex = -1;
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case REQUEST_WRITE_SETTINGS:
                // Returning from the settings screen, the request goes on to the storage step only
                // if writing is now allowed and a request is still pending; otherwise it is
                // dropped.
                if (canWriteSettings()) {
                    if (pendingRequestCode != -1 && pendingItemIndex != -1) {
                        requestWritePermission(pendingRequestCode, pendingItemIndex);
                    }
                } else {
                    pendingRequestCode = -1;
                    pendingItemIndex = -1;
                }
                break;
            default:
                break;
        }
        // super runs for this and every other request code.
        super.onActivityResult(requestCode, resultCode, data);
    }

    private void showConfirmDialog(String message, DialogInterface.OnClickListener callback,
                                   DialogInterface.OnCancelListener cancelCallback) {
        // One listener serves both OK and Cancel, told apart by the button code it receives;
        // back-key or outside-touch cancellation goes to cancelCallback instead.
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, callback).setNegativeButton(android.R.string.cancel,
                callback).setOnCancelListener(cancelCallback).create().show();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                           int[] grantResults) {
        // Each sound request runs only if the first result is a grant; an empty result array, as
        // from an interrupted request, counts as a denial.
        switch (requestCode) {
            case RINGTONE:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingItemIndex, SOUND_TYPE_RINGTONE);
                }
                break;
            case NOTIFICATION_SETTING:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingItemIndex, SOUND_TYPE_NOTIFICATION);
                }
                break;
            case ALARM_SETTING:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingItemIndex, SOUND_TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        // Cleared on every path, including unrelated request codes handed to super.
        pendingRequestCode = -1;
        pendingItemIndex = -1;
    }

    /**
     * Receives AudioService broadcasts through the local broadcast manager while the activity is
     * started.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // Broadcasts about any other playlist are ignored, so this screen never shows another
            // playlist's progress.
            if (!Audio177990.this.isPlayingThisPlaylist()) {
                return;
            }
            if ("com.belnorex.bible.king.james.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("com.belnorex.bible.king.james.extra.STATE");
                intent.getIntExtra("com.belnorex.bible.king.james.extra.PLAYER_TYPE", 0);
                // The STATE extra must name a PlaybackState constant; valueOf throws for any other
                // value, including null.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);
                switch (state) {
                    // Preparing: shows the new title and the pause button, ends any blink and
                    // rewinds the display.
                    case Preparing:
                        if (mService != null) {
                            setTrackTitle(mService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        if (Audio177990.this.mSeekBar != null) {
                            Audio177990.this.mSeekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");  //NON-NLS
                        break;
                    // Stopped: the seek bar is looked up if needed and rewound, play shows again,
                    // and the title is blanked unless it reads no_track.
                    case Stopped:
                        if (Audio177990.this.mSeekBar == null) {
                            Audio177990.this.mSeekBar = (SeekBar)findViewById(R.id.seekbar);
                        }
                        if (Audio177990.this.mSeekBar != null) {
                            Audio177990.this.mSeekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");  //NON-NLS
                        updatePlayPauseButtons(false);
                        stopBlinking();
                        if (Audio177990.this.mStatusText != null &&
                                !Audio177990.this.mStatusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    // Playing: a full refresh, which also restarts the progress updater.
                    case Playing: {
                        refreshPlaybackUi();
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        break;
                    }
                    // Paused: play shows again and the current time blinks.
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (Audio177990.this.mBlinker != null) {
                            Audio177990.this.mBlinker.start();
                        }
                        break;
                    default:
                        break;
                }
                // Every state change redraws the list so row indicators follow it.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.belnorex.bible.king.james.broadcast.POSITION_CHANGED".equals(action)) {
                if (mSeekBar != null) {
                    // An absent SEEK_POSITION extra reads as 0.
                    int position = intent.getIntExtra("com.belnorex.bible.king.james.extra.SEEK_POSITION", 0);
                    mSeekBar.setProgress(position);
                    setCurrentTime(TimeFormatter.format(position));
                }
            } else if ("com.belnorex.bible.king.james.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String text = intent.getStringExtra("com.belnorex.bible.king.james.extra.NOW_PLAYING_TEXT");
                // Empty or absent text shows no_track. While the service is stopped, new text
                // replaces the title only when no_track is showing; any other title becomes empty.
                if (text == null || text.length() == 0) {
                    text = getString(R.string.no_track);
                } else if (mService != null && mService.getState() == AudioService.PlaybackState.Stopped) {
                    if (mStatusText != null && !mStatusText.equals(getString(R.string.no_track))) {
                        text = "";
                    }
                }

                setTrackTitle(text);
            } else if ("com.belnorex.bible.king.james.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.belnorex.bible.king.james.broadcast.ERROR".equals(action)) {
                // Error text replaces the title; an absent message changes nothing.
                String message = intent.getStringExtra("com.belnorex.bible.king.james.extra.ERROR_MESSAGE");
                if (message != null) {
                    setTrackTitle(message);
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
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
     * Receives the manager's replies about this screen's playlist file.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.belnorex.bible.king.james.Audio177990.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                AudioService service = mService;
                // Computed before mPlaylist is replaced; a service with no playlist also counts as
                // playing this one.
                boolean playingThisPlaylist = service != null &&
                        (service.getPlaylist() == null || service.getPlaylist().isSamePlaylist(mPlaylist));

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                // The manager hands the result over through a static; a null result changes
                // nothing.
                Playlist playlist = Audio177990_PlaylistManager.getLastPlaylist();
                if (playlist != null) {
                    mPlaylist = playlist;
                    // Current modes, led by the stored preferences, overwrite those carried by the
                    // loaded playlist.
                    mPlaylist.repeatMode = repeatMode;
                    mPlaylist.shuffleMode = shuffleMode;

                    // The service's current track is located in the new playlist before the list
                    // shows it.
                    Audio177990.this.syncPlaylistToService(mPlaylist);

                    refreshPlaylistView();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    // The loaded playlist is saved again after the modes are applied.
                    savePlaylist();

                    // When the service had this playlist or none, it is given the new one as well.
                    if (playingThisPlaylist) {
                        mService.setPlaylist(mPlaylist);
                        mService.startIndex = 0;
                    }

                    // The UI is refreshed against the new playlist, and the blink restarted if the
                    // service is paused on it.
                    refreshPlaybackUi();
                    if (mService != null &&
                            isPlayingThisPlaylist() && mService.getState() == AudioService.PlaybackState.Paused) {
                        if (mBlinker != null) {
                            mBlinker.start();
                        }
                    }
                }
            } else if ("com.belnorex.bible.king.james.Audio177990.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No usable saved file: the playlist is built again through expansion.
                expandPlaylist();
            } else if ("com.belnorex.bible.king.james.Audio177990.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Handled like PLAYLIST_LOADED, without the save, the UI refresh and the blink.
                AudioService service = mService;
                boolean playingThisPlaylist = service != null &&
                        (service.getPlaylist() == null || service.getPlaylist().isSamePlaylist(mPlaylist));

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist playlist = Audio177990_PlaylistManager.getLastPlaylist();
                if (playlist != null) {
                    mPlaylist = playlist;
                    mPlaylist.repeatMode = repeatMode;
                    mPlaylist.shuffleMode = shuffleMode;

                    Audio177990.this.syncPlaylistToService(mPlaylist);

                    refreshPlaylistView();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    if (playingThisPlaylist) {
                        mService.setPlaylist(mPlaylist);
                        mService.startIndex = 0;
                    }
                }
                // Paired with the startRefreshing call at the end of expandPlaylist. An expansion
                // ends with stopRefreshing, whether it finishes with EXPANDED or ERROR_EXPANDING.
                stopRefreshing();
            } else if ("com.belnorex.bible.king.james.Audio177990.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.belnorex.bible.king.james.Audio177990.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The STATUS extra, when present, must name a PlaylistStatus constant; only
                // ERROR_EXPANDING ends the refresh progress.
                String status = intent.getStringExtra("com.belnorex.bible.king.james.PlaylistManager.extra.STATUS");
                if (status != null) {
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
                    switch (playlistStatus) {
                        case ERROR_EXPANDING:
                            stopRefreshing();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    @Override
    protected final String getActivityTitle() {
        return getString(R.string.Audio177990_activity_title);
    }

    @Override
    protected final boolean checkAccess() {
        return checker.isEnabled(this, "none");
    }

    @Override
    protected final void setContentLayout() {
        setContentView(R.layout.audio_main);
    }

    @Override
    public final void refreshAds() {
        super.refreshAds();
        AdManager.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onClick(View view) {
        if (view == null) {
            return;
        }
        int id = view.getId();
        // Play hands this playlist to the service and plays its current index, or 0 without a
        // playlist; nothing happens without a service reference.
        if (id == R.id.play) {
            if (mService != null) {
                mService.setPlaylist(mPlaylist);
                mService.startIndex = 0;
                Intent order = new Intent(Audio177990.this.mService.getPlayAction(), null,
                        Audio177990.this, Audio177990.this.mService.getClass());
                order.putExtra("com.belnorex.bible.king.james.extra.TRACK_INDEX",
                        mPlaylist != null ? mPlaylist.getCurrentIndex() : 0);
                order.putExtra("com.belnorex.bible.king.james.extra.PLAYER_TYPE", 0);
                startService(order);

                getEventName();
                getString(R.string.Audio177990_activity_title);
                Analytics.trackEvent("Audio", "Play", "Audio177990");
            }
        } else if (id == R.id.pause) {
            // Pause and stop are sent as service actions whatever playlist the service holds.
            if (Audio177990.this.mService != null) {
                startService(new Intent(Audio177990.this.mService.getPauseAction(),
                        null, Audio177990.this, Audio177990.this.mService.getClass()));
            }
        } else if (id == R.id.stop) {
            if (Audio177990.this.mService != null) {
                startService(new Intent(Audio177990.this.mService.getStopAction(),
                        null, Audio177990.this, Audio177990.this.mService.getClass()));
            }
        } else if (id == R.id.prev) {
            // With the service on this playlist it skips; otherwise only the local selection moves
            // and the list is redrawn, without playing anything.
            if (isPlayingThisPlaylist()) {
                startService(new Intent(Audio177990.this.mService.getPreviousAction(),
                        null, Audio177990.this, Audio177990.this.mService.getClass()));
            } else if (Audio177990.this.mPlaylist != null) {
                mPlaylist.previous();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.next) {
            if (isPlayingThisPlaylist()) {
                startService(new Intent(Audio177990.this.mService.getNextAction(),
                        null, Audio177990.this, Audio177990.this.mService.getClass()));
            } else if (Audio177990.this.mPlaylist != null) {
                mPlaylist.next(Playlist.AdvanceReason.MANUAL);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.indicator_shuffle) {
            // Toggles between SEQUENTIAL and SHUFFLE and toasts the new state.
            Playlist.ShuffleMode mode = getShuffleMode();
            if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            } else {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
                        getString(R.string.audio_shuffle_is_off));
            }
        } else if (id == R.id.indicator_repeat) {
            // Cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, with a toast for each step.
            Playlist.RepeatMode mode = getRepeatMode();
            switch (mode) {
                case OFF:
                    mode = Playlist.RepeatMode.ONE_TRACK;
                    setRepeatMode(mode, getString(R.string.repeating_current_song));
                    break;
                case ONE_TRACK:
                    mode = Playlist.RepeatMode.ALL_TRACKS;
                    setRepeatMode(mode, getString(R.string.repeating_all_songs));
                    break;
                case ALL_TRACKS:
                    mode = Playlist.RepeatMode.OFF;
                    setRepeatMode(mode, getString(R.string.repeat_is_off));
                    break;
                default:
                    break;
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Share is shown as an always-visible action with its own icon, or removed; refresh is
        // kept only for expandable playlists.
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        if (showShareAction) {
            MenuItem item = menu.findItem(R.id.share);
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
        // The refresh action exists only for expandable playlists. A deferred startRefreshing is
        // replayed once its item is found.
        if (needRefreshAction) {
            mRefreshActionItem = menu.findItem(R.id.refresh);
            if (mStartProgressWhenReady) {
                startRefreshing();
            }
        } else {
            mRefreshActionItem = null;
            menu.removeItem(R.id.refresh);
        }
        // The base class's createOptionsMenu gives the return value.
        return super.createOptionsMenu(inflater, menu);
    }

    @Override
    public void onDestroy() {
        // Cancels a running info lookup and drops references before the base class tears down.
        if (mTrackInfoTask != null) {
            mTrackInfoTask.cancel(true);
            mTrackInfoTask = null;
        }
        mPendingAudioItem = null;
        mService = null;
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean consumed = false;
        int id = item.getItemId();
        switch (id) {
            case R.id.refresh:
                // The scroll position is saved before expansion replaces the list.
                saveScrollPosition();
                expandPlaylist();

                getEventName();
                getString(R.string.Audio177990_activity_title);
                Analytics.trackEvent("Audio", "Refresh", "Audio177990");
                Analytics.logEvent("Audio", "Refresh", null);
                consumed = true;
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                // Shuffle choices stay unconsumed, so the base class also receives the item.
                consumed = false;
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                consumed = false;
                break;
            case R.id.repeat_mode_off:
                // Repeat choices act and are consumed only when a playlist exists; otherwise the
                // base class gets them.
                if (mPlaylist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    consumed = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (mPlaylist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    consumed = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (mPlaylist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    consumed = true;
                }
                break;
            case R.id.share: {
                String shareText = "";
                // With a current track in the service, the share text is its now-playing text,
                // unless that reads no_track, followed by the URI for remote items. Otherwise it
                // comes from this playlist's current item through getShareText.
                if (mService != null && mService.hasTrack()) {
                    String title = mService.getNowPlayingText();
                    if (title != null && title.length() > 0) {
                        if (!title.equals(getString(R.string.no_track))) {
                            shareText = getString(R.string.listening_to, title);
                        }
                    }
                    AudioItem audioItem = mService.getCurrentItem();
                    if (audioItem != null && audioItem.isRemote()) {
                        if (shareText.length() > 0) {
                            shareText += " ";
                        }
                        shareText += audioItem.uri;
                    }
                } else {
                    if (mPlaylist != null) {
                        if (mPlaylist.getCurrentIndex() != -1) {
                            AudioItem audioItem = mPlaylist.getCurrentItem();
                            shareText = getShareText(audioItem);
                        }
                    }
                }

                // If both paths yield nothing, the text falls back to AdGate's title for
                // playingIndex.
                if (shareText.length() == 0) {
                    shareText = getString(R.string.listening_to, AdGate.getTitle(this, playingIndex));
                }
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, shareText);

                startActivity(intent);

                consumed = true;
                break;
                }
            case R.id.stop:
                if (mService != null) {
                    startService(new Intent(mService.getStopAction(), null, Audio177990.this, mService.getClass()));
                }
                consumed = true;
                break;
            case R.id.goto_current_track:
                // Always reports that there is no current track.
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                consumed = true;
                break;
            default:
                break;
        }
        if (!consumed) {
            consumed = super.onOptionsItemSelected(item);
        }
        return consumed;
    }

    @Override
    public void onStart() {
        super.onStart();

        // The player type is read afresh on each start.
        mStreamType = PodcastPreferences.getPlayerType(Audio177990.this);
        // Binds with the START action unless a binding exists or is in flight; BIND_AUTO_CREATE
        // creates the service if it is not running.
        if (!mServiceBound && !mBindRequested) {
            mBindRequested = true;
            Intent intent = new Intent("com.belnorex.bible.king.james.audio.action.START", null, this,
                    AudioService.class);
            intent.putExtra("com.belnorex.bible.king.james.extra.PLAYER_TYPE", 0);
            bindService(intent, mConnection, Context.BIND_AUTO_CREATE);
        }
        // The cache service is bound unless already bound; its connection starts the sync task.
        if (!mBoundCacheService) {
            bindService(new Intent(this, AudioCacheService.class), mCacheConnection, Context.BIND_AUTO_CREATE);
        }
        // Each receiver is created and registered only when absent; onStop unregisters and nulls
        // them, so every start registers a fresh set. mBroadcastManager is set in onCreate, which
        // runs first.
        if (mAudioReceiver == null) {
            IntentFilter filter = new IntentFilter("com.belnorex.bible.king.james.broadcast.STATE_CHANGED");
            filter.addAction("com.belnorex.bible.king.james.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.belnorex.bible.king.james.broadcast.POSITION_CHANGED");
            filter.addAction("com.belnorex.bible.king.james.broadcast.TRACK_CHANGED");
            filter.addAction("com.belnorex.bible.king.james.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            mAudioReceiver = new AudioServiceReceiver();
            if (mAudioReceiver != null) {
                mBroadcastManager.registerReceiver(mAudioReceiver, filter);
            }
        }
        if (mRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.belnorex.bible.king.james.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.belnorex.bible.king.james.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            mRingtoneReceiver = new SetRingtoneReceiver();
            if (mRingtoneReceiver != null) {
                mBroadcastManager.registerReceiver(mRingtoneReceiver, filter);
            }
        }
        if (mPlaylistReceiver == null) {
            IntentFilter filter = new IntentFilter(
                    "com.belnorex.bible.king.james.Audio177990.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.belnorex.bible.king.james.Audio177990.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.belnorex.bible.king.james.Audio177990.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.belnorex.bible.king.james.Audio177990.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.belnorex.bible.king.james.Audio177990.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            mPlaylistReceiver = new PlaylistManagerReceiver();
            if (mPlaylistReceiver != null) {
                mBroadcastManager.registerReceiver(mPlaylistReceiver, filter);
            }
        }
        // Shows the idle state until onServiceConnected refreshes again.
        refreshPlaybackUi();
    }

    @Override
    public void onStop() {
        super.onStop();

        // An expandable playlist is saved unless the manager is already saving or expanding it.
        if (mPlaylistIsExpandable &&
                !Audio177990_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        // Cancelling lets the sync loop stop at its next isCancelled check.
        if (mCacheTask != null) {
            mCacheTask.cancel(true);
            mCacheTask = null;
        }
        // Unbinds when bound or when a bind is still in flight, then clears both flags so onStart
        // binds again.
        if (mServiceBound || mBindRequested) {
            unbindService(mConnection);
            mServiceBound = false;
            mBindRequested = false;
        }
        if (mBoundCacheService) {
            unbindService(mCacheConnection);
            mBoundCacheService = false;
        }
        if (mAudioReceiver != null) {
            mBroadcastManager.unregisterReceiver(mAudioReceiver);
            mAudioReceiver = null;
        }
        if (mRingtoneReceiver != null) {
            mBroadcastManager.unregisterReceiver(mRingtoneReceiver);
            mRingtoneReceiver = null;
        }
        if (mPlaylistReceiver != null) {
            mBroadcastManager.unregisterReceiver(mPlaylistReceiver);
            mPlaylistReceiver = null;
        }

        // Cached views are dropped so they are looked up again after the next start.
        mTrackTitleView = null;
        mSeekBar = null;
        stopRefreshing();
        // onServiceConnected starts the blink again after the next bind if still paused.
        stopBlinking();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        mRetainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Needed by onStart, which registers the receivers with it.
        mBroadcastManager = LocalBroadcastManager.getInstance(this);
        boolean showingInfo;

        setActivityTitle(R.string.Audio177990_activity_title);

        // The control bar is inflated from the stub; NO_ID keeps the id given in the inflated
        // layout. If inflation returns null the stub is hidden.
        ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(View.NO_ID);
            View controls = stub.inflate();
            if (controls == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // The activity handles clicks on play, pause, prev, next and both indicators; each view is
        // optional.
        if (mPlayButton == null) {
            mPlayButton = (ImageButton)findViewById(R.id.play);
        }
        if (mPlayButton != null) {
            mPlayButton.setOnClickListener(this);
        }
        if (mPauseButton == null) {
            mPauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (mPauseButton != null) {
            mPauseButton.setOnClickListener(this);
        }
        ImageButton playbackButton = (ImageButton)findViewById(R.id.prev);
        if (playbackButton != null) {
            playbackButton.setOnClickListener(this);
        }
        playbackButton = (ImageButton)findViewById(R.id.next);
        if (playbackButton != null) {
            playbackButton.setOnClickListener(this);
        }
        ImageButton indicatorButton = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (indicatorButton != null) {
            indicatorButton.setOnClickListener(this);
        }
        indicatorButton = (ImageButton)findViewById(R.id.indicator_repeat);
        if (indicatorButton != null) {
            indicatorButton.setOnClickListener(this);
        }

        // The layout must contain the recycler view; fixed size declares that adapter changes do
        // not change the view's own size.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Restores the info dialog state, title, refresh flags and expandability; a pending lookup
        // counts as showing info.
        if (savedInstanceState != null) {
            showingInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            mShowingTrackInfo = showingInfo;
            mLastBadHtml = savedInstanceState.getString("LastBad7Html");
            mPendingAudioItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
            if (mPendingAudioItem != null) {
                showingInfo = true;
            }
            mTrackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            mTrackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            mTrackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            mTrackInfoYear = savedInstanceState.getString("TrackInfoYear");
            mTrackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            mTrackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            mTrackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            // The restored title is shown at once.
            mStatusText = savedInstanceState.getString("StatusText");
            if (mStatusText != null) {
                setTrackTitle(mStatusText);
            }

            mStartProgressWhenReady = savedInstanceState.
                    getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.
                    getBoolean("NeedRefreshAction");
            mPlaylistIsExpandable = savedInstanceState.
                    getBoolean("PlaylistIsExpandable");
        } else {
            showingInfo = false;
        }

        Intent intent = getIntent();
        // Intent extras are read only on a fresh create, so recreation does not trigger auto-play
        // again.
        if (intent != null && savedInstanceState == null) {
            mAutoPlayTrackIndex = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        // The generic auto-play request always starts false here.
        mAutoPlayPending = false;
        // When the manager is idle, expandable playlists are loaded from file, accepting one day
        // of age unless an info dialog is being restored, in which case 0 is passed; other
        // playlists are built from the resource arrays and shown. When it is busy, its result
        // arrives by broadcast once onStart has registered the receiver.
        if (!Audio177990_PlaylistManager.isLoadingOrExpanding(this)) {
            mPlaylistIsExpandable = Playlist.isExpandable(this, R.array.Audio177990_track_types,
                    R.array.Audio177990_track_files);
            if (mPlaylistIsExpandable) {
                needRefreshAction = true;
                loadPlaylist(!mShowingTrackInfo && !showingInfo ? 86400000L : 0L);
            } else {
                // Tracks come from the files, titles, descriptions and types arrays; shuffle and
                // repeat modes come from getShuffleMode and getRepeatMode.
                Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
                builder.id = "Audio177990/playlist_113"; //NON-NLS
                Playlist.PlaylistExpander tracks = builder.addTracks(this, R.array.Audio177990_track_files,
                        R.array.Audio177990_track_titles,
                        R.array.Audio177990_track_descriptions,
                        R.array.Audio177990_track_types);
                tracks.expandMode = Playlist.ExpandMode.AUTOMATIC;
                tracks.shuffleMode = getShuffleMode();
                tracks.repeatMode = getRepeatMode();
                tracks.ownerClass = getClass().getName();
                mPlaylist = tracks.build();
                refreshPlaylistView();
            }
        } else {
            // On recreation the restored flags are kept; only a fresh create computes them.
            if (savedInstanceState == null) {
                mPlaylistIsExpandable = Playlist.isExpandable(this, R.array.Audio177990_track_types,
                        R.array.Audio177990_track_files);
                needRefreshAction = mPlaylistIsExpandable;
            }
            // A running expansion shows refresh progress at once.
            if (Audio177990_PlaylistManager.isExpanding(this)) {
                startRefreshing();
            }
        }

        // Hardware volume keys adjust the music stream on this screen.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));

        WindowManager wm = (WindowManager)getSystemService(Context.WINDOW_SERVICE);

        Display display = wm.getDefaultDisplay();
        if (display != null) {
            mRotation = display.getRotation();
        }
        // -1 takes all tints from the theme.
        applyColorTheme(-1);
    }

    @Override
    protected void onRestart() {
        // Restart handling applies only to expandable playlists: EXPANDED status starts a new
        // expansion, SAVED a load accepting one day of age, and any other status nothing.
        super.onRestart();
        if (mPlaylistIsExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Audio177990_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else {
                // -1 marks that no load is made.
                final long maxAge = status == PlaylistStatus.SAVED ? 86400000L : -1L;
                if (maxAge != -1L) {
                    loadPlaylist(maxAge);
                }
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(final Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
        // The scroll position is saved each time the screen leaves the foreground.
        saveScrollPosition();
        mRetainingConfig = false;
    }

    @Override
    public void onSaveInstanceState(final Bundle outState) {
        // Saves the pending lookup, the info texts and scroll offset, the refresh flags,
        // expandability and the title.
        super.onSaveInstanceState(outState);
        if (mPendingAudioItem != null) {
            outState.putParcelable("GettingTrackInfo", mPendingAudioItem);
        }
        outState.putString("LastBad7Html", mLastBadHtml);
        outState.putBoolean("ShowingTrackInfo", mShowingTrackInfo);
        // The live scroll offset is read from the dialog only while it is shown; otherwise no
        // offset is written and the restore reads 0.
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
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", mPlaylistIsExpandable);
        outState.putString("StatusText", mStatusText);
    }

    @Override
    protected Dialog onCreateDialog(final int id) {
        // The framework caches each dialog built here until removeDialog, and calls
        // onPrepareDialog before each showing.
        Dialog dialog;
        switch (id) {
            case DIALOG_TRACK_INFO:
                LayoutInflater inflater = LayoutInflater.from(this);
                // Kept so onPrepareDialog can fill it and onSaveInstanceState can read its scroll
                // offset.
                mTrackInfoView = inflater.inflate(R.layout.audio_track_info,
                        null);
                android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
                dialog = builder.setTitle(R.string.track_info_dialog_title).
                        setView(mTrackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(final DialogInterface dialog, final int which) {
                                // Closing the dialog by OK or by cancelling clears
                                // mShowingTrackInfo.
                                mShowingTrackInfo = false;
                            }
                        }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                mShowingTrackInfo = false;
                            }
                        }).
                        create();
                break;
            case DIALOG_GETTING_TRACK_INFO:
                // Indeterminate progress dialog shown while info is fetched; onPrepareDialog
                // starts the lookup.
                ProgressDialog progress = new ProgressDialog(this);
                dialog = progress;
                progress.setMessage(getString(R.string.getting_track_info));
                progress.setIndeterminate(true);
                progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        // Cancelling stops a running lookup and discards the dialog; with no task
                        // running nothing is done.
                        if (mTrackInfoTask != null) {
                            mTrackInfoTask.cancel(true);
                            mTrackInfoTask = null;
                            mPendingAudioItem = null;
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                });
                break;
            default:
                // Other ids go to the base class.
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    @Override
    protected void onPrepareDialog(final int id, Dialog dialog) {
        // onPrepareDialog runs on every showDialog, so the info dialog is refilled and the lookup
        // started each time.
        super.onPrepareDialog(id, dialog);
        if (id == DIALOG_TRACK_INFO) {
            // Each section's heading, line and text views are shown only when its text is
            // non-empty; an empty title shows track_has_no_title.
            if (mShowingTrackInfo && mTrackInfoView != null) {
                String title = mTrackInfoTitle;
                if (title == null || title.length() <= 0) {
                    title = getString(R.string.track_has_no_title);
                }
                TextView titleTextView = (TextView)mTrackInfoView.findViewById(R.id.title_text);
                if (titleTextView != null) {
                    titleTextView.setText(title);
                }
                View heading = mTrackInfoView.findViewById(R.id.artist_heading);
                View lineView = mTrackInfoView.findViewById(R.id.artist_line);
                View textView = mTrackInfoView.findViewById(R.id.artist_text);
                if (mTrackInfoArtist != null && mTrackInfoArtist.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        ((TextView)textView).setText(mTrackInfoArtist);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
                heading = mTrackInfoView.findViewById(R.id.album_heading);
                lineView = mTrackInfoView.findViewById(R.id.album_line);
                textView = mTrackInfoView.findViewById(R.id.album_text);
                if (mTrackInfoAlbum != null && mTrackInfoAlbum.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        ((TextView)textView).setText(mTrackInfoAlbum);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
                heading = mTrackInfoView.findViewById(R.id.year_heading);
                lineView = mTrackInfoView.findViewById(R.id.year_line);
                textView = mTrackInfoView.findViewById(R.id.year_text);
                if (mTrackInfoYear != null && mTrackInfoYear.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        ((TextView)textView).setText(mTrackInfoYear);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
                heading = mTrackInfoView.findViewById(R.id.shoutcast_heading);
                lineView = mTrackInfoView.findViewById(R.id.shoutcast_line);
                textView = mTrackInfoView.findViewById(R.id.shoutcast_text);
                if (mTrackInfoShoutcast != null && mTrackInfoShoutcast.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        ((TextView)textView).setText(mTrackInfoShoutcast);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
                heading = mTrackInfoView.findViewById(R.id.description_heading);
                lineView = mTrackInfoView.findViewById(R.id.description_line);
                textView = mTrackInfoView.findViewById(R.id.description_text);
                if (mTrackInfoDescription != null && mTrackInfoDescription.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        ((TextView)textView).setText(mTrackInfoDescription);
                        textView.setVisibility(View.VISIBLE);
                        // The scroll is restored only when the description is shown, and is posted
                        // so it runs after the current layout work.
                        final ScrollView scrollView = (ScrollView)mTrackInfoView.
                                findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            scrollView.post(new Runnable() {
                                @Override
                                public final void run() {
                                    scrollView.scrollTo(0, mTrackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == DIALOG_GETTING_TRACK_INFO) {
            // Starts the lookup for the pending item; with no item, Audio177990$19 is posted and
            // an error logged.
            final AudioItem item = mPendingAudioItem;
            if (item != null) {
                // Live streams use MetadataLoader on the URI unless it equals the last bad one, in
                // which case info is shown at once with empty metadata.
                if (item.type.isLiveStream()) {
                    if (isDifferentFromLastBad(item.uri)) {
                        mPendingAudioItem = item;
                        MetadataLoader.ResultListener listener = new Audio177990$16(this, item);
                        MetadataLoader task = new MetadataLoader(listener);
                        mTrackInfoTask = task;
                        task.execute(new String[]{item.uri});
                        return;
                    }
                    showTrackInfo(item, TrackMetadata2.empty());
                    return;
                }
                // Other items report through the MetadataCallback made by Audio177990$17.
                mPendingAudioItem = item;
                MetadataCallback listener = new Audio177990$17(this, item);
                // Asset items open a file descriptor under the playlist folder: folder "x" and uri
                // "a.mp3" give "x/a.mp3", while a null or empty folder uses the uri alone.
                if (item.isAsset()) {
                    AssetInfoTask task = new AssetInfoTask(listener);
                    mTrackInfoTask = task;
                    try {
                        String uri = item.uri;
                        String folder = mPlaylist != null ? mPlaylist.folder : null;
                        String path = folder != null && !"".equals(folder) ? folder + "/" + uri : uri;
                        task.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                        return;
                    } catch (IOException exception) {
                        // If the asset cannot be opened the lookup is abandoned and Audio177990$18
                        // is posted with the item.
                        exception.printStackTrace();
                        mTrackInfoTask = null;
                        mPendingAudioItem = null;
                        if (handler != null) {
                            handler.post(new Audio177990$18(this, item));
                        }
                        return;
                    }
                }
                // Remaining items are read by StreamInfoTask from their URI.
                StreamInfoTask task = new StreamInfoTask(listener);
                mTrackInfoTask = task;
                task.execute(new String[]{item.uri});
                return;
            }
            if (handler != null) {
                handler.post(new Audio177990$19(this));
            }
            Analytics.logEvent("Audio", "Show Track Info", "Error (AudioItem null)");
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(final Menu menu) {
        // Checks the submenu entries that match the current shuffle and repeat modes.
        Playlist.ShuffleMode mode;
        Playlist.RepeatMode repeat;
        int id = R.id.shuffle_mode_on;

        MenuItem shuffleMenuItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleMenuItem != null) {
            SubMenu shuffleMenu = shuffleMenuItem.getSubMenu();
            if (shuffleMenu != null) {
                mode = getShuffleMode();
                // Any shuffle mode other than SEQUENTIAL checks shuffle_mode_on.
                if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
                    id = R.id.shuffle_mode_off;
                }
                MenuItem item = shuffleMenu.findItem(id);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }

        shuffleMenuItem = menu.findItem(R.id.repeat_mode);
        if (shuffleMenuItem != null) {
            SubMenu repeatMenu = shuffleMenuItem.getSubMenu();
            if (repeatMenu != null) {
                // OFF and unknown repeat modes check repeat_mode_off.
                repeat = getRepeatMode();
                id = R.id.repeat_mode_off;
                switch (repeat) {
                    case ONE_TRACK:
                        id = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        id = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }
                MenuItem item = repeatMenu.findItem(id);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int index) {
        // Each entry's group is the action and its item id the track index. Only a valid index
        // gets entries; track info needs a non-null item, and the ringtone entry also needs a
        // phone radio.
        if (mPlaylist != null && mPlaylist.isValidIndex(index)) {
            AudioItem item = mPlaylist.getItem(index);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(TRACK_INFO, index, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (mRingtoneSettingAllowed && hasPhoneService()) {
                menu.add(RINGTONE, index, 0, R.string.audio_context_menu_ringtone);
            }
            if (mNotificationSettingAllowed) {
                menu.add(NOTIFICATION_SETTING, index, 0, R.string.audio_context_menu_notification_sound);
            }
            if (mAlarmSettingAllowed) {
                menu.add(ALARM_SETTING, index, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (mShareItemAllowed) {
                menu.add(SHARE, index, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        // Items with id -1 are not track entries and go to the base class.
        if (itemId == -1) {
            return super.onContextItemSelected(item);
        }
        boolean consumed = true;
        Intent order;
        int groupId = item.getGroupId();
        switch (groupId) {
            // Shows the progress dialog, whose preparation starts the lookup for
            // mPendingAudioItem.
            case TRACK_INFO:
                if (mPlaylist != null) {
                    AudioItem audioItem = mPlaylist.getItem(itemId);
                    if (audioItem != null) {
                        mPendingAudioItem = audioItem;
                        showDialog(DIALOG_GETTING_TRACK_INFO);
                    }
                }
                break;
            case RINGTONE:
                if (mRingtoneSettingAllowed) {
                    // If settings are already writable the storage step follows directly;
                    // otherwise the settings step comes first and onActivityResult continues it.
                    if (canWriteSettings()) {
                        requestWritePermission(RINGTONE, itemId);
                    } else {
                        requestWriteSettingsPermission(RINGTONE, itemId);
                    }
                }
                break;
            case NOTIFICATION_SETTING:
                if (mNotificationSettingAllowed) {
                    if (canWriteSettings()) {
                        requestWritePermission(NOTIFICATION_SETTING, itemId);
                    } else {
                        requestWriteSettingsPermission(NOTIFICATION_SETTING, itemId);
                    }
                }
                break;
            case ALARM_SETTING:
                if (mAlarmSettingAllowed) {
                    if (canWriteSettings()) {
                        requestWritePermission(ALARM_SETTING, itemId);
                    } else {
                        requestWriteSettingsPermission(ALARM_SETTING, itemId);
                    }
                }
                break;
            case SHARE: {
                if (mShareItemAllowed) {
                    // Shares the chosen track; the fallback uses AdGate's title when getShareText
                    // gives empty text.
                    String shareText = "";
                    if (mPlaylist != null) {
                        AudioItem audioItem = mPlaylist.getItem(itemId);
                        if (audioItem != null) {
                            shareText = getShareText(audioItem);
                            if (shareText.length() == 0) {
                                shareText = getString(R.string.listening_to,
                                        AdGate.getTitle(this, playingIndex));
                            }
                            Intent intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");  //NON-NLS
                            intent.putExtra(Intent.EXTRA_TEXT, shareText);

                            order = intent;
                        } else {
                            order = null;
                            Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                    Toast.LENGTH_LONG).show();
                        }
                    } else {
                        order = null;
                        Toast.makeText(this, R.string.error_no_playlist,
                                Toast.LENGTH_LONG).show();
                    }
                    if (order != null) {
                        startActivity(order);
                    }
                }
                break;
                }
            case DOWNLOAD_AND_PLAY: {
                    // Queues a download whose completion plays the track: a play intent carrying
                    // the index, playlist id, manager prefix and title, plus a pending intent that
                    // reloads the playlist file, is wrapped in a PendingIntent.
                    if (mPlaylist != null) {
                        AudioItem audioItem = mPlaylist.getItem(itemId);
                        if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                            // Fresh request codes keep each PendingIntent distinct, since intents
                            // that differ only in extras would otherwise share one.
                            int request = IdGenerator.next();
                            Playlist queuedPlaylist = mPlaylist;
                            final String queueName = audioItem.title;

                            Intent playOrder = new Intent("com.belnorex.bible.king.james.audio.action.PLAY", null,
                                    this, AudioService.class);
                            playOrder.putExtra("com.belnorex.bible.king.james.extra.TRACK_INDEX", itemId);
                            playOrder.putExtra("com.belnorex.bible.king.james.extra.PLAYER_TYPE", 0);
                            if (queuedPlaylist != null) {
                                playOrder.putExtra("com.belnorex.bible.king.james.extra.PLAYLIST_ID",
                                        queuedPlaylist.id);
                            }
                            playOrder.putExtra("com.belnorex.bible.king.james.extra.PLAYLIST_MANAGER_PREFIX",
                                    Audio177990_PlaylistManager.getPrefix());
                            if (queueName != null && !queueName.isEmpty()) {
                                playOrder.putExtra("com.belnorex.bible.king.james.extra.TITLE", queueName);
                            }

                            Intent playlistLoadOrder = Audio177990_PlaylistManager.createLoadIntent(this,
                                    "Audio177990_playlist.json");

                            playOrder.putExtra("com.belnorex.bible.king.james.extra.PLAYLIST_LOAD_INTENT",
                                    PendingIntent.getService(this, IdGenerator.next(),
                                            playlistLoadOrder, 0));

                            PendingIntent intent = PendingIntent.getService(this, request,
                                    playOrder, 0);

                            if (intent != null) {
                                // A bound cache service starts the download directly; otherwise
                                // the cache service is started with a DOWNLOAD intent carrying the
                                // URI and the autoplay intent.
                                if (mCacheService != null) {
                                    mCacheService.startDownload(audioItem.uri, false, true, intent);
                                } else {
                                    Intent queueOrder = new Intent("com.belnorex.bible.king.james.AudioCache.action.DOWNLOAD",
                                            null, this.getApplicationContext(),
                                            AudioCacheService.class);
                                    queueOrder.putExtra("com.belnorex.bible.king.james.extra.FROM_URI",
                                            audioItem.uri);
                                    queueOrder.putExtra("com.belnorex.bible.king.james.extra.AUTOPLAY",
                                            true);
                                    queueOrder.putExtra("com.belnorex.bible.king.james.extra.AUTOPLAY_INTENT",
                                            intent);
                                    startService(queueOrder);
                                }

                                getEventName();
                                getString(R.string.Audio177990_activity_title);
                                Analytics.trackEvent("Audio", "Play", "Audio177990");
                            } else {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service,
                                        Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                }
            break;
            case ADD_TO_QUEUE: {
                    if (mPlaylist != null) {
                        AudioItem audioItem = mPlaylist.getItem(itemId);
                        // Queues a download without autoplay, directly or through a DOWNLOAD
                        // intent when the cache service is not bound.
                        if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                            final String itemUri = audioItem.uri;

                            final AudioCacheService service = this.mCacheService;
                            if (service == null) {
                                Intent queueOrder = new Intent("com.belnorex.bible.king.james.AudioCache.action.DOWNLOAD",
                                        null, this.getApplicationContext(),
                                        AudioCacheService.class);
                                queueOrder.putExtra("com.belnorex.bible.king.james.extra.FROM_URI",
                                        itemUri);
                                queueOrder.putExtra("com.belnorex.bible.king.james.extra.AUTOPLAY",
                                        false);
                                startService(queueOrder);
                            } else {
                                service.download(itemUri);
                            }
                        }
                    }
                }
                break;
            case REMOVE_FROM_QUEUE: {
                    // Needs a bound cache service; otherwise nothing is cancelled.
                    if (mPlaylist != null && mCacheService != null) {
                        AudioItem audioItem = mPlaylist.getItem(itemId);
                        if (audioItem != null) {
                            mCacheService.cancelDownload(audioItem.uri);
                        }
                    }
                }
                break;
            case GOTO_PLAY:
            case GOTO_PAUSE:
                // Both choices play the row's track through playTrack.
                playTrack(itemId);

                getEventName();
                getString(R.string.Audio177990_activity_title);
                Analytics.trackEvent("Audio", "Play", "Audio177990");
                break;
            case PAUSE_TRACK:
                if (mService != null && mPlaylist != null) {
                    // Pause and stop are sent only when the chosen row is the service's current
                    // track on this playlist.
                    boolean pause = mPlaylist.isSamePlaylist(mService.getPlaylist()) && mPlaylist.isCurrentIndex(itemId);
                    if (pause) {
                        mService.startIndex = 0;
                        mService.setAutoResume(false);
                        Intent pauseOrder = new Intent(mService.getPauseAction(), null,
                                this, mService.getClass());
                        startService(pauseOrder);
                    }
                }
                break;
            case STOP_TRACK:
                if (mService != null && mPlaylist != null) {
                    boolean stop = mPlaylist.isSamePlaylist(mService.getPlaylist()) && mPlaylist.isCurrentIndex(itemId);
                    if (stop) {
                        mService.startIndex = 0;
                        mService.setAutoResume(false);
                        Intent stopOrder = new Intent(mService.getStopAction(), null,
                                this, mService.getClass());
                        startService(stopOrder);
                    }
                }
                break;
            case REWIND_TRACK:
                if (mService != null && mPlaylist != null) {
                    boolean changed = false;
                    // The service's current track of this playlist is rewound by seeking to 0; for
                    // any track the cached size is reset when the cache service is bound. The list
                    // is redrawn only if something changed.
                    boolean current = mPlaylist.isSamePlaylist(mService.getPlaylist()) && mPlaylist.isCurrentIndex(itemId);
                    if (current) {
                        mService.startIndex = 0;
                        mService.setAutoResume(false);
                        mService.seekTo(0);
                        if (mCacheService != null) {
                            mCacheService.setItemSize(mPlaylist.getUri(itemId), 0);
                        }
                        changed = true;
                    } else if (mCacheService != null) {
                        mCacheService.setItemSize(mPlaylist.getUri(itemId), 0);
                        changed = true;
                    }
                    if (changed) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            case DELETE_CACHED_FILE: {
                    if (mPlaylist != null) {
                        AudioItem audioItem = mPlaylist.getItem(itemId);
                        if (audioItem != null) {
                            final String itemUri = audioItem.uri;

                            final AudioCacheService service = this.mCacheService;
                            // Deletes the cached file directly when bound, or through a DELETE
                            // intent to the cache service otherwise.
                            if (service == null) {
                                Intent queueOrder = new Intent("com.belnorex.bible.king.james.AudioCache.action.DELETE",
                                        null, this.getApplicationContext(),
                                        AudioCacheService.class);
                                queueOrder.putExtra("com.belnorex.bible.king.james.extra.FROM_URI",
                                        itemUri);
                                startService(queueOrder);
                            } else {
                                service.deleteItem(itemUri);
                            }
                        }
                    }
                }
                break;
            default:
                // Unknown groups go to the base class.
                consumed = super.onContextItemSelected(item);
                break;
        }
        return consumed;
    }

    /**
     * Gives the service a new playlist while keeping its current track selected in it. Example:
     * the service plays item "b" at index 2 and the reloaded list holds "b" at index 5, so index 5
     * becomes current before the hand-over.
     */
    private void syncPlaylistToService(final Playlist playlistToSync) {
        if (mService != null && playlistToSync != null) {
            AudioService service = mService;
            Playlist servicePlaylist = service.getPlaylist();
            // With no playlist in the service, the new one is simply assigned.
            if (servicePlaylist != null) {
                Playlist.prepare();
                // Compared with mPlaylist, which callers set to playlistToSync beforehand; a match
                // skips the index search.
                if (!servicePlaylist.matches(mPlaylist)) {
                    // A different playlist in the service is left untouched and the method returns
                    // without a hand-over.
                    if (!servicePlaylist.isSamePlaylist(playlistToSync)) {
                        return;
                    }
                    int index = servicePlaylist.getCurrentIndex();
                    // The service's index is kept if it still points at its current item;
                    // otherwise the item is searched by identity and then by URI, and -1 results
                    // when the service has no current item.
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), service.getCurrentItem())) {
                        AudioItem currentItem = service.getCurrentItem();
                        if (currentItem != null) {
                            index = playlistToSync.indexOf(currentItem);
                            if (index == -1) {
                                index = playlistToSync.indexOfUri(currentItem.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    // An index not valid in the new list leaves its current index unchanged.
                    if (playlistToSync.isValidIndex(index)) {
                        playlistToSync.setCurrentIndex(index);
                    }
                }
                // The new playlist records the service's playback state.
                playlistToSync.playerState = service.getState();
            }
            // startIndex is reset after every hand-over, as elsewhere in this file.
            service.setPlaylist(playlistToSync);
            service.startIndex = 0;
        }
    }
}
