/*
 * Shows one audio playlist in a RecyclerView under a bar of play, pause, previous, next, shuffle
 * and repeat controls. Playback runs through a bound AudioService, and cache bookkeeping through a
 * bound AudioCacheService. The playlist is built at once from resource arrays, or, when
 * Playlist.isExpandable says so, loaded, expanded and saved by Audio177998_PlaylistManager, whose
 * results come back as local broadcasts to PlaylistManagerReceiver. onStart binds both services
 * and registers the receivers, and onStop saves, cancels, unbinds and unregisters them;
 * onServiceConnected reconciles this activity's playlist with the one the service already holds.
 * The item context menu offers track info through managed dialogs 3 and 2 with background metadata
 * tasks, sharing, and setting a track as ringtone, notification or alarm sound through a chain of
 * write-settings and storage permission requests, while shuffle and repeat modes persist in shared
 * preferences.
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

public class Audio177998
extends AndromoActivity
implements AudioListAdapter.ContextMenuListener, View.OnClickListener, AudioListAdapter.ItemClickListener
{
    private static boolean isFirstRun = true;

    // All instances of this Activity use the same access checker, so we make it static.
    private static AndromoActivity.ActivityHelper accessChecker = new AndromoActivity.ActivityHelper();

    // Context menu groups
    private static final int METADATA_RINGTONE_MENU_ITEM_GROUP = 1;
    /**
     * The ringtone, notification and alarm group values 1, 2 and 3 are reused as
     * runtime-permission request codes and as pendingRequestCode, so requestStoragePermission and
     * onRequestPermissionsResult map them back to RingtoneManager types with the same switch;
     * renumbering one changes both the menu routing and the permission routing.
     */
    private static final int METADATA_NOTIFICATION_SOUND_MENU_ITEM_GROUP = 2;
    private static final int METADATA_ALARM_MENU_ITEM_GROUP = 3;
    private static final int METADATA_SHARE_MENU_ITEM_GROUP = 4;
    private static final int METADATA_TRACK_INFO_MENU_ITEM_GROUP = 6;
    /**
     * onCreateItemContextMenu adds items only in the track info, ringtone, notification, alarm and
     * share groups; the download, cache, play, pause, stop and rewind groups from here down are
     * handled by onContextItemSelected whenever a selected item carries one of these group ids,
     * with the item id holding the playlist index.
     */
    private static final int METADATA_DOWNLOAD_NOW_MENU_ITEM_GROUP = 11;
    private static final int METADATA_DOWNLOAD_LATER_MENU_ITEM_GROUP = 12;
    private static final int METADATA_DELETE_FROM_CACHE_MENU_ITEM_GROUP = 13;
    private static final int METADATA_PLAY_MENU_ITEM_GROUP = 14;
    private static final int METADATA_RESUME_MENU_ITEM_GROUP = 15;
    private static final int METADATA_PAUSE_MENU_ITEM_GROUP = 16;
    private static final int METADATA_STOP_MENU_ITEM_GROUP = 17;
    private static final int METADATA_REWIND_MENU_ITEM_GROUP = 18;
    private static final int METADATA_REMOVE_FROM_CACHE_MENU_ITEM_GROUP = 19;

    // Request code for the "modify system settings" screen.
    private static final int ANDROID_APP_SETTINGS_REQUEST_CODE = 50;

    /**
     * progressUpdater reposts itself with this delay while audioService.isPlaying() is true, so
     * the seek bar and elapsed time advance once per second and stop updating as soon as playback
     * pauses or stops.
     */
    private static final int PROGRESS_UPDATE_INTERVAL_MSECS = 1000; // 1 second

    // Colors
    private int accentColor;
    /**
     * Both tints start as white with alpha 0xdf and are replaced by applyThemeColors, which
     * onCreate calls with -1 and applyColors calls with its textColor argument; updateShuffleIcon
     * and updateRepeatIcon pick between them to mark a mode as on or off.
     */
    private int primaryTint = 0xdfffffff;
    private int secondaryTint = 0xdfffffff;

    /**
     * Last text given to setTrackTitle, kept even when the title view is not found; it is saved in
     * the instance state, reapplied in onCreate, and compared with the no_track string to decide
     * whether the now-playing text should replace or blank the title.
     */
    private String statusText;

    // Service
    private AudioService audioService;
    /**
     * audioService is set in onServiceConnected and cleared only in onDestroy, not in
     * onServiceDisconnected, so most code checks it against null rather than serviceBound; the
     * receiver field here is created and registered in onStart and unregistered and nulled in
     * onStop.
     */
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * True between cacheConnection's onServiceConnected and either its onServiceDisconnected or
     * onStop's unbind; onStart binds the cache service again only while it is false.
     */
    private boolean cacheBound;
    private AudioCacheService audioCacheService;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private LocalBroadcastManager broadcastManager;
    /**
     * The CacheSyncTask started each time the cache service connects; onStop cancels it, which
     * makes its loop over the playlist stop at the next item and keeps its result from redrawing
     * the list.
     */
    private CacheSyncTask metadataTask;
    /**
     * The track info dialog's content view, inflated in onCreateDialog(2); onPrepareDialog fills
     * it and onSaveInstanceState reads the scroll position from it.
     */
    private View trackInfoView;

    /**
     * Text shown by dialog 2: fillTrackInfo sets these, onPrepareDialog shows each non-empty one
     * and hides the empty ones, and they survive recreation through onSaveInstanceState and
     * onCreate. trackInfoItem is the item whose info is being fetched and trackInfoTask the
     * running fetch, both cleared when the fetch ends or is cancelled.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    AudioItem trackInfoItem;
    TrackInfoTask trackInfoTask;
    /**
     * Compared with a track URI by isDifferentFromLastBad: a live stream whose URI equals it skips
     * the metadata fetch and shows empty info instead. It is volatile so a write from another
     * thread is seen by the UI thread, and it is carried across recreation under the
     * "LastBad7Html" key.
     */
    volatile String lastBadHtml;

    /**
     * playlistExpandable selects the PlaylistManager path over building the playlist directly from
     * resources; autoPlayPending asks for track 0 to start once both the playlist and the service
     * exist, and is cleared when that happens.
     */
    private boolean playlistExpandable;
    private boolean autoPlayPending;
    private boolean retaining;

    // Recycler view
    protected RecyclerView recyclerView;

    // Recycler layout manager
    protected LinearLayoutManager layoutManager;

    // The refresh option in the options menu
    private MenuItem refreshMenuItem;

    /**
     * progressWhenReady records that the refresh indicator was requested before refreshMenuItem
     * existed, so onCreateOptionsMenu starts it later; needRefresh decides whether the refresh
     * item stays in the menu at all. Both are saved and restored with the instance state.
     */
    private boolean progressWhenReady;
    private boolean needRefresh;
    /**
     * True from showTrackInfo until the user closes dialog 2; when onCreate restores it as true,
     * the playlist is loaded with a max age of 0 instead of one day.
     */
    boolean showingTrackInfo;
    private Playlist playlist;
    private TrackInfoLoader pendingInfoRequest;

    // Main UI
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;

    int listPosition = -1;

    // We can handle one permission request at a time. This is the
    // pending request code.
    private int pendingRequestCode = -1;
    /**
     * Track index waiting on the same permission flow as pendingRequestCode; both are -1 when no
     * request is pending and are reset together once the flow finishes, is denied or is cancelled.
     */
    private int pendingTrackIndex = -1;

    private PlayerType playerType = PlayerType.STREAM;
    /**
     * One Toast is created lazily and reused by showToast, so a new shuffle or repeat message
     * changes the text of that toast and shows it again.
     */
    private Toast toast = null;

    /**
     * bindRequested is set when bindService is called and keeps onStart from binding twice before
     * onServiceConnected sets serviceBound; onStop unbinds when either flag is set and clears
     * both.
     */
    private boolean serviceBound = false;
    private boolean bindRequested = false;

    // Allowed context menu actions
    private boolean ringtoneAllowed = false;
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;
    private boolean shareAllowed = true;

    private boolean showShareAction = true;

    /**
     * Flipped on each blinker tick so the elapsed-time text alternates between visible and
     * invisible.
     */
    private boolean titleBlinkOn = false;
    /**
     * Created with the no-argument constructor while the activity is constructed, so it posts to
     * the main thread's looper; showTrackInfo and onPrepareDialog use it to run dialog changes on
     * the UI thread.
     */
    private final Handler handler = new Handler();

    // The screen rotation when the Activity was created.
    private int displayRotation = -1;

    // The track to start playing once the audio service has connected and has a playlist.
    private int pendingAutoPlayTrack = -1;

    /**
     * Connection for AudioService: on connect it keeps the service, refreshes the controls,
     * decides which playlist object both sides use, and only then starts any pending auto-play and
     * redraws the mode icons.
     */
    private ServiceConnection serviceConnection = new ServiceConnection()
    {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service)
        {
            // The checks below allow for serviceRef.get() returning null by skipping the blink and
            // all playlist work.
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();

            serviceBound = true;
            refreshPlaybackUi();

            // A track left paused on our playlist makes the elapsed time blink at once, matching
            // what the Paused broadcast does in AudioServiceReceiver.
            if ((audioService != null) && isCurrentPlaylistActive() && (audioService.getState() == AudioService.PlaybackState.Paused))
            {
                // Blink the playback time text.
                showTitleBlink();
            }

            // If the AudioService already has a playlist with the same tracks, we use it.
            // Otherwise we give it ours.
            if ((playlist != null) && (audioService != null))
            {
                Playlist servicePlaylist = audioService.getPlaylist();
                if ((servicePlaylist != null) && (servicePlaylist.size() != 0))
                {
                    // With a non-empty service playlist of the same tracks, the activity adopts
                    // the service's object so both share the current index and modes, and the
                    // adapter is pointed at it; a non-empty service playlist with different tracks
                    // is left alone and ours is not handed over, so what the service is playing
                    // keeps its playlist.
                    if (playlist.isSamePlaylist(servicePlaylist))
                    {
                        playlist = servicePlaylist;
                        audioService.startIndex = 0;
                        audioService.setAutoResume(false);

                        final AudioListAdapter audioListAdapter = (AudioListAdapter) recyclerView.getAdapter();
                        if (audioListAdapter != null)
                        {
                            audioListAdapter.setPlaylist(servicePlaylist);
                        }
                    }
                }
                else
                {
                    // A service with no playlist or an empty one receives ours; startIndex 0 and
                    // setAutoResume(false) follow, as they do in playTrackAt.
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoResume(false);
                }

                // If we're going to play a track immediately, let's do that now.
                if (pendingAutoPlayTrack >= 0)
                {
                    // A track index passed in the launch intent as "AutoPlayTrack" takes priority
                    // over autoPlayPending, which plays track 0; both run here only when the
                    // playlist already exists, and otherwise refreshPlaylistView starts them once
                    // the playlist arrives.
                    playTrackAt(pendingAutoPlayTrack);
                    pendingAutoPlayTrack = -1;
                    autoPlayPending = false;
                }
                else if (autoPlayPending)
                {
                    playTrackAt(0);
                    autoPlayPending = false;
                }
            }

            // Update the playlist shuffle and repeat mode icons.
            updateShuffleIcon(getShuffleMode());
            // The icons come from getShuffleMode and getRepeatMode, which read the saved
            // preferences first, so they follow the user's choice even when the adopted service
            // playlist carries other modes.
            updateRepeatIcon(getRepeatMode());
        }

        @Override
        public final void onServiceDisconnected(ComponentName componentName)
        {
            // Only the flag is cleared; audioService keeps its reference until onDestroy.
            serviceBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection()
    {
        @Override
        public final void onServiceConnected(ComponentName componentName, IBinder service)
        {
            // The current cache file is set before the activity-named file is passed to
            // mergeAndDelete, and then a new CacheSyncTask reconciles the playlist's cache records
            // on a background thread.
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();

            cacheBound = true;
            audioCacheService.setCurrentFile("audio_cache.dat");
            audioCacheService.mergeAndDelete("Audio177998_cache.dat");
            metadataTask = new CacheSyncTask();
            metadataTask.host = Audio177998.this;
            metadataTask.execute();
        }

        @Override
        public final void onServiceDisconnected(ComponentName componentName)
        {
            // pendingInfoRequest is dropped along with the binding.
            cacheBound = false;
            pendingInfoRequest = null;
        }
    };

    // Blinks the current time text while the track is paused.
    private BlinkTimer blinker = new BlinkTimer(new Runnable()
    {
        @Override
        public final void run()
        {
            if (currentTimeView != null)
            {
                // Each tick shows the text if titleBlinkOn was true and hides it otherwise, then
                // flips the flag; stopTitleBlink forces the view visible so stopping mid-cycle
                // does not leave it hidden.
                currentTimeView.setVisibility(titleBlinkOn ? View.VISIBLE : View.INVISIBLE);
                titleBlinkOn = !titleBlinkOn;
            }
        }
    });

    // Periodically updates the seek bar and the current time while playing.
    private Runnable progressUpdater = new Runnable()
    {
        @Override
        public final void run()
        {
            // Posted through the seek bar, so it runs on the UI thread. A position of -1 from the
            // service is treated as no position, and the text then shows "0:00".
            if ((audioService != null) && (seekBar != null))
            {
                int position = audioService.getPosition();
                if (position != -1)
                {
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                }
                else
                {
                    seekBar.setProgress(position);
                    setCurrentTimeText("0:00");
                }

                // Only a playing service reschedules the update, so pausing ends the loop; the
                // Playing broadcast calls refreshPlaybackUi, which posts it again.
                if (audioService.isPlaying())
                {
                    seekBar.postDelayed(Audio177998.this.progressUpdater, PROGRESS_UPDATE_INTERVAL_MSECS);
                }
            }
        }
    };

    /**
     * @brief Get the preference file used by the audio activities.
     */
    private SharedPreferences getPrefs()
    {
        // Both the shuffle ("PLAYLIST_MODE") and repeat ("REPEAT_MODE") modes live in this named
        // file, separate from the getPreferences file that holds the list position.
        return getSharedPreferences("com.belnorex.bible.king.james.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * @brief Get the saved shuffle mode for the playlist.
     *
     * @return the shuffle mode
     */
    private Playlist.ShuffleMode readSavedShuffleMode()
    {
        Playlist.ShuffleMode shuffleMode = null;

        // Get the setting from the app's shared preferences
        SharedPreferences prefs = getPrefs();
        if (prefs != null)
        {
            // With a stored name or the SEQUENTIAL default this is non-null; valueOf throws
            // IllegalArgumentException if the stored string names no ShuffleMode constant.
            shuffleMode = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        }

        return shuffleMode;
    }

    /**
     * Prefers the saved preference; the playlist and then the service are consulted only when it
     * is null, which needs getSharedPreferences to return null, so in practice the preference or
     * SEQUENTIAL wins.
     */
    private Playlist.ShuffleMode getShuffleMode()
    {
        Playlist.ShuffleMode shuffleMode = readSavedShuffleMode();
        if (shuffleMode == null)
        {
            // Get the setting from the playlist
            if (playlist != null)
            {
                shuffleMode = playlist.shuffleMode;
            }
            // Get it from the audio service
            else if (audioService != null)
            {
                shuffleMode = audioService.getShuffleMode();
            }
            else
            {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return shuffleMode;
    }

    private Playlist.RepeatMode readSavedRepeatMode()
    {
        Playlist.RepeatMode repeatMode = null;

        // Get the setting from the app's shared preferences
        SharedPreferences prefs = getPrefs();
        if (prefs != null)
        {
            // As with shuffle, a missing key gives OFF, and a stored name that matches no
            // RepeatMode constant makes valueOf throw.
            repeatMode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }

        return repeatMode;
    }

    /**
     * Same order as getShuffleMode: saved preference, then the playlist, then the service, then
     * OFF.
     */
    private Playlist.RepeatMode getRepeatMode()
    {
        Playlist.RepeatMode repeatMode = readSavedRepeatMode();
        if (repeatMode == null)
        {
            // Get the setting from the playlist
            if (playlist != null)
            {
                repeatMode = playlist.repeatMode;
            }
            // Get it from the audio service
            else if (audioService != null)
            {
                repeatMode = audioService.getRepeatMode();
            }
            else
            {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }

        return repeatMode;
    }

    /**
     * @brief Check whether the device has phone capabilities.
     *
     * @return true if there is no telephony service or its phone type is not PHONE_TYPE_NONE, false otherwise.
     */
    private boolean hasTelephony()
    {
        // Defaults to true when no TelephonyManager is available, so the ringtone item is still
        // offered then; a device whose phone type is PHONE_TYPE_NONE reports false.
        boolean hasPhone = true;

        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        if (telephonyManager != null)
        {
            hasPhone = telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
        }

        return hasPhone;
    }

    /**
     * @brief Check whether external storage is mounted.
     */
    private static boolean isStorageMounted()
    {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Maps a RingtoneManager type to its label for the failure toasts in startSetRingtone; any
     * other type throws IllegalArgumentException, so callers pass only TYPE_ALARM, TYPE_RINGTONE
     * or TYPE_NOTIFICATION.
     */
    private String getSoundTypeName(final int ringtoneType)
    {
        int stringResId;

        switch (ringtoneType)
        {
            case RingtoneManager.TYPE_ALARM:
            {
                stringResId = R.string.alarm_sound;
                break;
            }
            case RingtoneManager.TYPE_RINGTONE:
            {
                stringResId = R.string.ringtone;
                break;
            }
            case RingtoneManager.TYPE_NOTIFICATION:
            {
                stringResId = R.string.notification_sound;
                break;
            }

            default:
            {
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
            }
        }

        return getString(stringResId);
    }

    /**
     * @brief Starts the SetRingtoneService for the item at the given position and the given type.
     *
     * @param position the playlist position of the item to use
     * @param type the ringtone type (alarm sound, notification sound or ringtone)
     */
    private void startSetRingtone(final int position, final int type)
    {
        // Checks run in order: mounted external storage, a loaded playlist, an index inside it, a
        // non-live item and, for TYPE_RINGTONE only, telephony; the first failure shows a toast
        // and nothing is started. For example, TYPE_NOTIFICATION on a device without telephony
        // passes, while TYPE_RINGTONE there shows unable_to_set_ringtone_on_wifi. On success the
        // item, the playlist folder and the type go to SetRingtoneService, whose outcome arrives
        // as a broadcast.
        if (isStorageMounted())
        {
            if (playlist != null)
            {
                AudioItem audioItem = null;

                // Make sure the position is within the range of the playlist.
                if (playlist.isValidIndex(position))
                {
                    audioItem = playlist.getItem(position);
                }

                if (audioItem != null)
                {
                    // Live streams can't be used.
                    if (audioItem.type.isLiveStream())
                    {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
                        return;
                    }
                    else if (!hasTelephony() && (type == RingtoneManager.TYPE_RINGTONE))
                    {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }

                    Intent intent = new Intent(Audio177998.this, SetRingtoneService.class);
                    intent.putExtra("com.belnorex.bible.king.james.SetRingtoneService.AUDIO_ITEM", audioItem);
                    intent.putExtra("com.belnorex.bible.king.james.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    intent.putExtra("com.belnorex.bible.king.james.SetRingtoneService.RINGTONE_TYPE", type);
                    startService(intent);
                }
                else
                {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            }
            else
            {
                // The playlist hasn't been loaded, yet.
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else
        {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Registered in onStart through the LocalBroadcastManager for SetRingtoneService's
     * RINGTONE_SET and ERROR actions, and unregistered in onStop.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if (!"com.belnorex.bible.king.james.SetRingtoneService.RINGTONE_SET".equals(action))
            {
                "com.belnorex.bible.king.james.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Writes the track info state, the refresh and playlist flags and statusText, which onCreate
     * reads back, not onRestoreInstanceState. The item whose info is being fetched is stored as a
     * Parcelable, so onCreate treats an interrupted lookup like an open info dialog.
     */
    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);

        // Track Info
        if (trackInfoItem != null)
        {
            outState.putParcelable("GettingTrackInfo", trackInfoItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll position is written only while dialog 2 is showing; otherwise the key is
        // absent and onCreate reads 0.
        if (showingTrackInfo && (trackInfoView != null))
        {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null)
            {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);

        // Menu items
        outState.putBoolean("StartProgressWhenActionReady", progressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefresh);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    /**
     * Restoration happens in onCreate from the same bundle, so this only defers to the base class.
     */
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
    }

    //region UI Setup - Theme Colors and Layout
    @Override
    protected final void applyColors(int primaryColor, int textColor)
    {
        // The "primary color" is the accent color.
        if (primaryColor != -1)
        {
            // A primaryColor of -1 means none was given, leaving accentColor and the control
            // background as they were; the text color then goes to applyThemeColors, where -1
            // means derive it from the toolbar theme.
            accentColor = primaryColor;

            // Set the background of the music controls to the accent color.
            LinearLayout musicLayout = (LinearLayout) findViewById(R.id.music_controls);
            if (musicLayout != null)
            {
                musicLayout.setBackgroundColor(accentColor);
            }
        }

        // Now the text color.
        applyThemeColors(textColor);
    }

    //endregion

    //region AndromoActivity Overridden Functions
    @Override
    public final void onCreateItemContextMenu(final ContextMenu menu, final int menuItemIndex)
    {
        // Make sure the playlist is loaded.
        if (playlist == null)
        {
            return;
        }

        // Make sure the index is valid
        if (!playlist.isValidIndex(menuItemIndex))
        {
            return;
        }

        // Get the item and set the context menu header.
        AudioItem audioItem = playlist.getItem(menuItemIndex);
        // Each added item uses the action as its group id and the playlist index as its item id,
        // which onContextItemSelected reads back; for example, share on row 4 is added as group 4,
        // id 4. A null item gets the generic header and no track info entry.
        if (audioItem != null)
        {
            menu.setHeaderTitle(audioItem.title);
            menu.add(METADATA_TRACK_INFO_MENU_ITEM_GROUP, menuItemIndex, Menu.NONE, R.string.audio_context_menu_track_info);
        }
        else
        {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }

        // The ringtone entry also requires telephony, matching the check startSetRingtone makes
        // for TYPE_RINGTONE.
        if (ringtoneAllowed && hasTelephony())
        {
            menu.add(METADATA_RINGTONE_MENU_ITEM_GROUP, menuItemIndex, Menu.NONE, R.string.audio_context_menu_ringtone);
        }

        if (notificationAllowed)
        {
            menu.add(METADATA_NOTIFICATION_SOUND_MENU_ITEM_GROUP, menuItemIndex, Menu.NONE, R.string.audio_context_menu_notification_sound);
        }

        if (alarmAllowed)
        {
            menu.add(METADATA_ALARM_MENU_ITEM_GROUP, menuItemIndex, Menu.NONE, R.string.audio_context_menu_alarm_sound);
        }

        if (shareAllowed)
        {
            menu.add(METADATA_SHARE_MENU_ITEM_GROUP, menuItemIndex, Menu.NONE, R.string.audio_context_menu_share);
        }
    }

    /**
     * Item ids carry the playlist index set in onCreateItemContextMenu, so -1 and unknown groups
     * fall to the base class; each handled group returns true even when nothing was done, such as
     * when the playlist is missing.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        int menuItemIndex = item.getItemId();
        if (menuItemIndex != -1)
        {
            switch (item.getGroupId())
            {
                case METADATA_TRACK_INFO_MENU_ITEM_GROUP:
                {
                    if (playlist != null)
                    {
                        AudioItem audioItem = playlist.getItem(menuItemIndex);
                        if (audioItem != null)
                        {
                            // onPrepareDialog(3) reads trackInfoItem to pick and start the
                            // metadata task, so it must be set before showDialog(3).
                            trackInfoItem = audioItem;
                            showDialog(3);
                        }
                    }

                    break;
                }
                case METADATA_RINGTONE_MENU_ITEM_GROUP:
                {
                    if (ringtoneAllowed)
                    {
                        // A sound needs two grants: on Android 6.0 and up the app must first be
                        // allowed to write system settings (requestSettingsPermission sends the
                        // user to that screen and onActivityResult continues), then
                        // WRITE_EXTERNAL_STORAGE is checked or requested, and only then does
                        // startSetRingtone run.
                        if (canWriteSettings())
                        {
                            requestStoragePermission(METADATA_RINGTONE_MENU_ITEM_GROUP, menuItemIndex);
                        }
                        else
                        {
                            // Ask the user to allow this app to write system settings.
                            requestSettingsPermission(METADATA_RINGTONE_MENU_ITEM_GROUP, menuItemIndex);
                        }
                    }

                    break;
                }

                case METADATA_NOTIFICATION_SOUND_MENU_ITEM_GROUP:
                {
                    if (notificationAllowed)
                    {
                        if (canWriteSettings())
                        {
                            requestStoragePermission(METADATA_NOTIFICATION_SOUND_MENU_ITEM_GROUP, menuItemIndex);
                        }
                        else
                        {
                            requestSettingsPermission(METADATA_NOTIFICATION_SOUND_MENU_ITEM_GROUP, menuItemIndex);
                        }
                    }

                    break;
                }

                case METADATA_ALARM_MENU_ITEM_GROUP:
                {
                    if (alarmAllowed)
                    {
                        if (canWriteSettings())
                        {
                            requestStoragePermission(METADATA_ALARM_MENU_ITEM_GROUP, menuItemIndex);
                        }
                        else
                        {
                            requestSettingsPermission(METADATA_ALARM_MENU_ITEM_GROUP, menuItemIndex);
                        }
                    }

                    break;
                }

                case METADATA_SHARE_MENU_ITEM_GROUP:
                {
                    // Share the selected track (the Share button in the action bar shares
                    // the current track instead).
                    Intent shareInfoIntent = null;
                    // Shares the menu's own row as plain text; describeTrack wraps it in the
                    // listening_to string, and the length check falls back to listening_to
                    // formatted with AdGate.getTitle(this, listPosition).
                    if (shareAllowed)
                    {
                        // Make sure we have a playlist.
                        if (playlist != null)
                        {
                            AudioItem audioItem = playlist.getItem(menuItemIndex);
                            if (audioItem != null)
                            {
                                String trackDescription = describeTrack(audioItem);

                                if (trackDescription.length() == 0)
                                {
                                    trackDescription = getString(R.string.listening_to, AdGate.getTitle(Audio177998.this, listPosition));
                                }

                                shareInfoIntent = new Intent(Intent.ACTION_SEND);
                                shareInfoIntent.setType("text/plain");
                                shareInfoIntent.putExtra(Intent.EXTRA_TEXT, trackDescription);
                            }
                            else
                            {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        }
                        else
                        {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }

                        if (shareInfoIntent != null)
                        {
                            startActivity(shareInfoIntent);
                        }
                    }

                    break;
                }

                case METADATA_DOWNLOAD_NOW_MENU_ITEM_GROUP:
                {
                    if (playlist != null)
                    {
                        AudioItem audioItem = playlist.getItem(menuItemIndex);
                        if (audioItem != null)
                        {
                            // Only download if we are not streaming.
                            if (audioItem.isDownloadable() && !audioItem.type.isLiveStream())
                            {
                                // Non-downloadable items and live streams are skipped without
                                // feedback. The PendingIntent asks AudioService to PLAY this index
                                // of this playlist, carrying the playlist id, the manager prefix,
                                // the title when non-empty, and a second PendingIntent that starts
                                // the manager's load of the saved JSON file. Extras do not
                                // distinguish PendingIntents, and with flags 0 a matching one is
                                // returned with its old extras, so each gets its own
                                // IdGenerator.next() request code.
                                final int requestCode = IdGenerator.next();
                                final Playlist refPlaylist = playlist;
                                final String title = audioItem.title;

                                // Set up the intent that plays the track once it is downloaded.
                                Intent audioServiceIntent = new Intent("com.belnorex.bible.king.james.audio.action.PLAY", null, Audio177998.this, AudioService.class);
                                audioServiceIntent.putExtra("com.belnorex.bible.king.james.extra.TRACK_INDEX", menuItemIndex);
                                audioServiceIntent.putExtra("com.belnorex.bible.king.james.extra.PLAYER_TYPE", 0);

                                if (refPlaylist != null)
                                {
                                    audioServiceIntent.putExtra("com.belnorex.bible.king.james.extra.PLAYLIST_ID", refPlaylist.id);
                                }
                                audioServiceIntent.putExtra("com.belnorex.bible.king.james.extra.PLAYLIST_MANAGER_PREFIX", Audio177998_PlaylistManager.getPrefix());
                                if ((title != null) && (title.isEmpty() == false)) {
                                    audioServiceIntent.putExtra("com.belnorex.bible.king.james.extra.TITLE", title);
                                }
                                Intent playlistManagerIntent = Audio177998_PlaylistManager.createLoadIntent(Audio177998.this, "Audio177998_playlist.json");
                                PendingIntent playlistManagerPendingIntent = PendingIntent.getService(Audio177998.this, IdGenerator.next(), playlistManagerIntent, 0);
                                audioServiceIntent.putExtra("com.belnorex.bible.king.james.extra.PLAYLIST_LOAD_INTENT", playlistManagerPendingIntent);

                                PendingIntent pendingIntent = PendingIntent.getService(Audio177998.this, requestCode, audioServiceIntent, 0);
                                if (pendingIntent != null)
                                {
                                    // A bound cache service is called directly; otherwise the same
                                    // request goes out as a DOWNLOAD intent with AUTOPLAY true and
                                    // the PendingIntent as AUTOPLAY_INTENT, which starts the cache
                                    // service if needed.
                                    if (audioCacheService != null)
                                    {
                                        audioCacheService.startDownload(audioItem.uri, false, true, pendingIntent);
                                    }
                                    else
                                    {
                                        Intent intent = new Intent("com.belnorex.bible.king.james.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                        intent.putExtra("com.belnorex.bible.king.james.extra.FROM_URI", audioItem.uri);
                                        intent.putExtra("com.belnorex.bible.king.james.extra.AUTOPLAY", true);
                                        intent.putExtra("com.belnorex.bible.king.james.extra.AUTOPLAY_INTENT", pendingIntent);
                                        startService(intent);
                                    }

                                    // Track the play in the analytics.
                                    String eventName = analyticsEventName();
                                    String segment = getString(R.string.Audio177998_activity_title);
                                    Analytics.trackEvent("Audio", "Play", "Audio177998");
                                }
                                else
                                {
                                    Toast.makeText(Audio177998.this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                                }
                            }
                        }
                    }

                    break;
                }
                case METADATA_DOWNLOAD_LATER_MENU_ITEM_GROUP:
                {
                    if (playlist != null)
                    {
                        AudioItem audioItem = playlist.getItem(menuItemIndex);
                        if (audioItem != null)
                        {
                            // Only try downloading if we are not supposed to be streaming
                            // this URI.
                            if (audioItem.isDownloadable() && !audioItem.type.isLiveStream())
                            {
                                // Same dispatch as download-now but with no PendingIntent and
                                // AUTOPLAY false, so no playback is requested when the file
                                // arrives.
                                if (audioCacheService == null)
                                {
                                    Intent intent = new Intent("com.belnorex.bible.king.james.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                    intent.putExtra("com.belnorex.bible.king.james.extra.FROM_URI", audioItem.uri);
                                    intent.putExtra("com.belnorex.bible.king.james.extra.AUTOPLAY", false);
                                    startService(intent);
                                }
                                else
                                {
                                    audioCacheService.download(audioItem.uri);
                                }
                            }
                        }
                    }

                    break;
                }

                case METADATA_DELETE_FROM_CACHE_MENU_ITEM_GROUP:
                {
                    // Calls cancelDownload for the item's URI; unlike the other cache cases there
                    // is no intent fallback, so nothing happens while the cache service is
                    // unbound.
                    if ((playlist != null) && (audioCacheService != null))
                    {
                        AudioItem audioItem = playlist.getItem(menuItemIndex);
                        if (audioItem != null)
                        {
                            audioCacheService.cancelDownload(audioItem.uri);
                        }
                    }

                    break;
                }

                case METADATA_REMOVE_FROM_CACHE_MENU_ITEM_GROUP:
                {
                    // Removes the item through deleteItem when the cache service is bound, or
                    // through a DELETE intent that starts the service otherwise.
                    if (playlist != null)
                    {
                        AudioItem audioItem = playlist.getItem(menuItemIndex);
                        if (audioItem != null)
                        {
                            if (audioCacheService == null)
                            {
                                Intent intent = new Intent("com.belnorex.bible.king.james.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.belnorex.bible.king.james.extra.FROM_URI", audioItem.uri);
                                startService(intent);
                            }
                            else
                            {
                                audioCacheService.deleteItem(audioItem.uri);
                            }
                        }
                    }

                    break;
                }

                // Play and resume share one path: playTrackAt sets the playlist index and sends a
                // PLAY intent for it.
                case METADATA_PLAY_MENU_ITEM_GROUP:
                case METADATA_RESUME_MENU_ITEM_GROUP:
                {
                    playTrackAt(menuItemIndex);

                    // Track the play in the analytics.
                    String eventName = analyticsEventName();
                    String segment = getString(R.string.Audio177998_activity_title);
                    Analytics.trackEvent("Audio", "Play", "Audio177998");

                    break;
                }

                case METADATA_PAUSE_MENU_ITEM_GROUP:
                {
                    // Pause and stop act only when the service is playing our playlist and the row
                    // is its current index; a pause chosen on another row is ignored.
                    if ((audioService != null) && (playlist != null))
                    {
                        if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(menuItemIndex))
                        {
                            audioService.startIndex = 0;
                            audioService.setAutoResume(false);

                            Intent serviceIntent = new Intent(audioService.getPauseAction(),
                                    null,
                                    this,
                                    audioService.getClass());
                            startService(serviceIntent);
                        }
                    }
                    break;
                }
                case METADATA_STOP_MENU_ITEM_GROUP:
                {
                    if ((audioService != null) && (playlist != null))
                    {
                        if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(menuItemIndex))
                        {
                            audioService.startIndex = 0;
                            audioService.setAutoResume(false);

                            Intent serviceIntent = new Intent(audioService.getStopAction(),
                                    null,
                                    this,
                                    audioService.getClass());
                            startService(serviceIntent);
                        }
                    }
                    break;
                }

                case METADATA_REWIND_MENU_ITEM_GROUP:
                {
                    if ((audioService != null) && (playlist != null))
                    {
                        boolean changed = false;
                        // When the row is the service's current track it is also seeked to 0; in
                        // either branch a bound cache service records size 0 for the URI, and the
                        // list is redrawn only if something changed. For example, with the cache
                        // unbound and the row not current, nothing happens.
                        if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(menuItemIndex))
                        {
                            audioService.startIndex = 0;
                            audioService.setAutoResume(false);
                            audioService.seekTo(0);

                            if (audioCacheService != null) {
                                audioCacheService.setItemSize(playlist.getUri(menuItemIndex), 0);
                            }
                            changed = true;
                        }
                        else if (audioCacheService != null) {
                            audioCacheService.setItemSize(playlist.getUri(menuItemIndex), 0);
                            changed = true;
                        }

                        if (changed)
                        {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null)
                            {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }

                    break;
                }

                default:
                {
                    return super.onContextItemSelected(item);
                }
            }

            return true;
        }
        else
        {
            return super.onContextItemSelected(item);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);
        setActivityTitle(R.string.Audio177998_activity_title);

        // The music controls are in a ViewStub, so we have to inflate it
        // before we set any onClick listeners.
        final ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        // Inflating the stub first puts the play, pause and other controls into the view tree, so
        // the findViewById calls below can attach listeners; View.NO_ID leaves the inflated
        // layout's own id in place.
        if (stub != null)
        {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(View.NO_ID);

            View inflated = stub.inflate();
            if (inflated == null)
            {
                stub.setVisibility(View.GONE);
            }
        }

        // onClick listeners
        if (playButton == null)
        {
            // The play and pause buttons are cached in fields for updatePlayPauseButtons; the
            // other buttons are looked up only to attach onClick, which dispatches on view id.
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null)
        {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null)
        {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null)
        {
            pauseButton.setOnClickListener(this);
        }

        ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
        if (prevButton != null)
        {
            prevButton.setOnClickListener(this);
        }

        ImageButton nextButton = (ImageButton) findViewById(R.id.next);
        if (nextButton != null)
        {
            nextButton.setOnClickListener(this);
        }

        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null)
        {
            shuffleButton.setOnClickListener(this);
        }
        ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatButton != null)
        {
            repeatButton.setOnClickListener(this);
        }

        // Recycler view to host items in the playlist.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);

        // Changes in the content of the playlist do not change the size of the view.
        recyclerView.setHasFixedSize(true);

        // Kept in a field because saveListPosition and restoreListPosition read and set the first
        // visible row through it.
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        boolean autoRestoredTrackInfo = false;

        // Track info and menu state come back from the bundle here; autoRestoredTrackInfo is true
        // when the dialog was open or a lookup was in progress.
        if (savedInstanceState != null)
        {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            autoRestoredTrackInfo = showingTrackInfo;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            trackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (trackInfoItem != null)
            {
                autoRestoredTrackInfo = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null)
            {
                setTrackTitle(statusText);
            }
            progressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();
        // Launch extras are read only on a fresh start, so recreating the activity does not queue
        // the auto-play track again.
        if ((intent != null) && (savedInstanceState == null))
        {
            // The track to play once the service connects.
            pendingAutoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        autoPlayPending = false;

        // When the manager is not already loading, an expandable playlist is loaded from the saved
        // JSON file and a plain one is built at once from the four resource arrays; when it is
        // loading, for example after recreation mid-load, no new request is made and the result
        // arrives through PlaylistManagerReceiver.
        if (!Audio177998_PlaylistManager.isLoading(this))
        {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio177998_track_types, R.array.Audio177998_track_files);
            if (playlistExpandable)
            {
                needRefresh = true;
                // The saved playlist may be up to 24 * 3600 * 1000 = 86,400,000 ms (one day) old;
                // with track info open or pending the max age is 0 instead.
                long maxAge = ((showingTrackInfo) || autoRestoredTrackInfo) ? 0 : (24 * 3600 * 1000);
                loadPlaylist(maxAge);
            }
            else
            {
                // The playlist can be built from the resources.
                Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
                // Same id, AUTOMATIC mode, saved shuffle and repeat modes and owner class that
                // expandPlaylist sets, so both paths describe the playlist the same way; the modes
                // must be set before build().
                playlistExpander.id = "Audio177998/playlist_120";
                Playlist.PlaylistExpander builder = playlistExpander.addTracks(this, R.array.Audio177998_track_files, R.array.Audio177998_track_titles, R.array.Audio177998_track_descriptions, R.array.Audio177998_track_types);
                builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
                builder.shuffleMode = getShuffleMode();
                builder.repeatMode = getRepeatMode();
                builder.ownerClass = getClass().getName();
                playlist = builder.build();
                refreshPlaylistView();
            }
        }
        else
        {
            // needRefresh is recomputed only on a fresh start; after recreation it keeps the
            // restored value.
            if (savedInstanceState == null)
            {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio177998_track_types, R.array.Audio177998_track_files);
                needRefresh = playlistExpandable;
            }

            // refreshMenuItem does not exist yet in onCreate, so startRefreshAnimation only sets
            // progressWhenReady and onCreateOptionsMenu starts the indicator.
            if (Audio177998_PlaylistManager.isExpanding(this))
            {
                startRefreshAnimation();
            }
        }
        // Volume keys on this screen adjust the music stream rather than the ringer.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null)
        {
            displayRotation = display.getRotation();
        }

        // Set colors.
        applyThemeColors(-1);
    }

    /**
     * Ids 2 and 3 are managed dialogs: 3 is the indeterminate progress shown while track info is
     * fetched and 2 the info itself. Dialog 2 keeps its inflated view in trackInfoView so
     * onPrepareDialog can refill it each time it is shown.
     */
    @Override
    protected Dialog onCreateDialog(int id)
    {
        Dialog dialog;

        switch (id)
        {
            case 2:
            {
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);

                dialog = new android.support.v7.app.AlertDialog.Builder(this).setTitle(R.string.track_info_dialog_title).setView(trackInfoView).
                        setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                        {
                            @Override
                            public final void onClick(DialogInterface dialog, int which)
                            {
                                // Both ways of closing the info dialog clear showingTrackInfo, so
                                // onSaveInstanceState stops recording the scroll position and a
                                // later recreation no longer uses a max age of 0.
                                showingTrackInfo = false;
                            }
                        }).setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    @Override
                    public final void onCancel(DialogInterface dialog)
                    {
                        showingTrackInfo = false;
                    }
                }).create();
                break;
            }

            case 3:
            {
                // Create a dialog to tell the user that we're getting the track information.
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    @Override
                    public final void onCancel(DialogInterface dialog)
                    {
                        // Cancelling the progress dialog cancels the running task with
                        // interruption, forgets the item so it is not saved for recreation, and
                        // removes the dialog so the next showDialog(3) builds and prepares a fresh
                        // one.
                        if (trackInfoTask != null)
                        {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            trackInfoItem = null;
                            removeDialog(3);
                        }
                    }
                });
                break;
            }

            default:
            {
                dialog = super.onCreateDialog(id);
                break;
            }
        }

        return dialog;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (showShareAction)
        {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null)
            {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                if (item != null)
                {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else
        {
            // Remove the menu item since it isn't used.
            menu.removeItem(R.id.share);
        }

        // The refresh item is kept only when the playlist needs refreshing, and its reference lets
        // startRefreshAnimation expand its action view; a start requested before the menu existed
        // is carried out here through progressWhenReady.
        if (needRefresh)
        {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressWhenReady)
            {
                startRefreshAnimation();
            }
        }
        else
        {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.createOptionsMenu(inflater, menu);
    }

    @Override
    public void onDestroy()
    {
        // A running info task is cancelled and the references dropped; audioService is cleared
        // here because onServiceDisconnected does not clear it.
        if (trackInfoTask != null)
        {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        trackInfoItem = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        // Items this method handles set stopFurtherProcessing; the shuffle items leave it false,
        // so they also reach the base class's onOptionsItemSelected, and the repeat items are
        // consumed only when a playlist exists.
        boolean stopFurtherProcessing = false;

        switch (item.getItemId())
        {
            case R.id.goto_current_track:
            {
                // goto_current_track only shows the no_current_track toast and is consumed.
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                stopFurtherProcessing = true;
                break;
            }

            case R.id.shuffle_mode_on:
            {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            }
            case R.id.shuffle_mode_off:
            {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            }
            case R.id.repeat_mode_off:
            {
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    stopFurtherProcessing = true;
                }
                break;
            }
            case R.id.repeat_mode_single:
            {
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    stopFurtherProcessing = true;
                }
                break;
            }
            case R.id.repeat_mode_all:
            {
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    stopFurtherProcessing = true;
                }
                break;
            }
            case R.id.stop:
            {
                if (audioService != null)
                {
                    Intent serviceIntent = new Intent(audioService.getStopAction(),
                            null,
                            this,
                            audioService.getClass());
                    startService(serviceIntent);
                }
                stopFurtherProcessing = true;
                break;
            }
            case R.id.refresh:
            {
                // Save the list position and begin expanding the playlist.
                saveListPosition();
                // The list position is saved before expansion so refreshPlaylistView can scroll
                // the rebuilt list back through restoreListPosition.
                expandPlaylist();

                String eventName = analyticsEventName();
                String segment = getString(R.string.Audio177998_activity_title);
                Analytics.trackEvent("Audio", "Refresh", "Audio177998");

                Analytics.logEvent("Audio", "Refresh", null);

                stopFurtherProcessing = true;
                break;
            }
            case R.id.share:
            {
                String shareString = "";
                // The text prefers the service's now-playing text unless it is empty or the
                // no_track string, adding the current item's URI when the item is remote; without
                // a service track it describes our playlist's current item, and if still empty
                // falls back to listening_to with AdGate.getTitle. For example, now-playing text T
                // with a remote item at URI U gives listening_to(T) + " " + U.
                if ((audioService != null) && audioService.hasTrack())
                {
                    String statusText = audioService.getNowPlayingText();
                    if (statusText != null)
                    {
                        if ((statusText.length() != 0) && !statusText.equals(getString(R.string.no_track)))
                        {
                            shareString = getString(R.string.listening_to, statusText);
                        }
                    }

                    // Include the URI of the current item if it can be shared.
                    AudioItem dynamicPlaylistItem = audioService.getCurrentItem();
                    if ((dynamicPlaylistItem != null) && dynamicPlaylistItem.isRemote())
                    {
                        String uri = dynamicPlaylistItem.uri;
                        if (shareString.length() > 0)
                        {
                            shareString += " ";
                        }
                        shareString += uri;
                    }
                }
                else if ((playlist != null) && (playlist.getCurrentIndex() != -1))
                {
                    shareString = describeTrack(playlist.getCurrentItem());
                }

                if (shareString.length() == 0)
                {
                    shareString = getString(R.string.listening_to, AdGate.getTitle(this, listPosition));
                }

                // start sharing
                Intent shareInfoIntent = new Intent(Intent.ACTION_SEND);
                shareInfoIntent.setType("text/plain");
                shareInfoIntent.putExtra(Intent.EXTRA_TEXT, shareString);

                startActivity(shareInfoIntent);

                stopFurtherProcessing = true;
                break;
            }
            default:
            {
                // Nothing to do.
                break;
            }
        }

        return stopFurtherProcessing || super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        // Called before each showing of a managed dialog, so for id 3 a new fetch starts whenever
        // the progress dialog appears.
        super.onPrepareDialog(id, dialog);

        switch (id)
        {
            case 2:
            {
                // The title always shows, with track_has_no_title for an empty one; each other
                // section, with its heading and divider, is made visible only when its field is
                // non-empty, so a track with no artist, album or year shows no rows for them.
                if (showingTrackInfo)
                {
                    if (trackInfoView != null)
                    {
                        TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
                        if (titleText != null)
                        {
                            titleText.setText(((trackInfoTitle != null) && (trackInfoTitle.length() > 0)) ? trackInfoTitle : getString(R.string.track_has_no_title));
                        }

                        View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                        View artistDivider = trackInfoView.findViewById(R.id.artist_line);
                        TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);

                        if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0))
                        {
                            if (artistHeading != null)
                            {
                                artistHeading.setVisibility(View.VISIBLE);
                            }
                            if (artistDivider != null)
                            {
                                artistDivider.setVisibility(View.VISIBLE);
                            }
                            if (artistText != null)
                            {
                                artistText.setText(trackInfoArtist);
                                artistText.setVisibility(View.VISIBLE);
                            }
                        }
                        else
                        {
                            if (artistHeading != null)
                            {
                                artistHeading.setVisibility(View.GONE);
                            }
                            if (artistDivider != null)
                            {
                                artistDivider.setVisibility(View.GONE);
                            }
                            if (artistText != null)
                            {
                                artistText.setVisibility(View.GONE);
                            }
                        }

                        View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                        View albumDivider = trackInfoView.findViewById(R.id.album_line);
                        TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);

                        if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0))
                        {
                            if (albumHeading != null)
                            {
                                albumHeading.setVisibility(View.VISIBLE);
                            }
                            if (albumDivider != null)
                            {
                                albumDivider.setVisibility(View.VISIBLE);
                            }
                            if (albumText != null)
                            {
                                albumText.setText(trackInfoAlbum);
                                albumText.setVisibility(View.VISIBLE);
                            }
                        }
                        else
                        {
                            if (albumHeading != null)
                            {
                                albumHeading.setVisibility(View.GONE);
                            }
                            if (albumDivider != null)
                            {
                                albumDivider.setVisibility(View.GONE);
                            }
                            if (albumText != null)
                            {
                                albumText.setVisibility(View.GONE);
                            }
                        }

                        View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                        View yearDivider = trackInfoView.findViewById(R.id.year_line);
                        TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);

                        if ((trackInfoYear != null) && (trackInfoYear.length() > 0))
                        {
                            if (yearHeading != null)
                            {
                                yearHeading.setVisibility(View.VISIBLE);
                            }
                            if (yearDivider != null)
                            {
                                yearDivider.setVisibility(View.VISIBLE);
                            }
                            if (yearText != null)
                            {
                                yearText.setText(trackInfoYear);
                                yearText.setVisibility(View.VISIBLE);
                            }
                        }
                        else
                        {
                            if (yearHeading != null)
                            {
                                yearHeading.setVisibility(View.GONE);
                            }
                            if (yearDivider != null)
                            {
                                yearDivider.setVisibility(View.GONE);
                            }
                            if (yearText != null)
                            {
                                yearText.setVisibility(View.GONE);
                            }
                        }

                        // Now the Shoutcast info
                        View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                        View shoutcastDivider = trackInfoView.findViewById(R.id.shoutcast_line);
                        TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);

                        if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0))
                        {
                            if (shoutcastHeading != null)
                            {
                                shoutcastHeading.setVisibility(View.VISIBLE);
                            }
                            if (shoutcastDivider != null)
                            {
                                shoutcastDivider.setVisibility(View.VISIBLE);
                            }
                            if (shoutcastText != null)
                            {
                                shoutcastText.setText(trackInfoShoutcast);
                                shoutcastText.setVisibility(View.VISIBLE);
                            }
                        }
                        else
                        {
                            if (shoutcastHeading != null)
                            {
                                shoutcastHeading.setVisibility(View.GONE);
                            }
                            if (shoutcastDivider != null)
                            {
                                shoutcastDivider.setVisibility(View.GONE);
                            }
                            if (shoutcastText != null)
                            {
                                shoutcastText.setVisibility(View.GONE);
                            }
                        }

                        // Finally the description
                        View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                        View descriptionDivider = trackInfoView.findViewById(R.id.description_line);
                        TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);

                        if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0))
                        {
                            if (descriptionHeading != null)
                            {
                                descriptionHeading.setVisibility(View.VISIBLE);
                            }
                            if (descriptionDivider != null)
                            {
                                descriptionDivider.setVisibility(View.VISIBLE);
                            }
                            if (descriptionText != null)
                            {
                                descriptionText.setText(trackInfoDescription);
                                descriptionText.setVisibility(View.VISIBLE);

                                // Scroll back to last 'y' coordinate.
                                final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                                // The scroll is posted so it runs after the dialog lays out the
                                // new text; ScrollView clamps scrollTo to the content size, so
                                // scrolling at once could stop short.
                                if (scrollView != null)
                                {
                                    scrollView.post(new Runnable()
                                    {
                                        @Override
                                        public final void run()
                                        {
                                            scrollView.scrollTo(0, trackInfoScrollY);
                                        }
                                    });
                                }
                            }
                        }
                        else
                        {
                            if (descriptionHeading != null)
                            {
                                descriptionHeading.setVisibility(View.GONE);
                            }
                            if (descriptionDivider != null)
                            {
                                descriptionDivider.setVisibility(View.GONE);
                            }
                            if (descriptionText != null)
                            {
                                descriptionText.setVisibility(View.GONE);
                            }
                        }
                    }
                }

                break;
            }
            case 3:
            {
                // This is for the ProgressDialog; start the task that gets the track information.
                final AudioItem t_audioItem = trackInfoItem;
                // The item is copied into a final local so the listeners and posted runnables keep
                // it even after trackInfoItem is cleared.
                if (t_audioItem != null)
                {
                    // Live streams go to a MetadataLoader unless their URI matches lastBadHtml, in
                    // which case empty metadata is shown at once; other items go to AssetInfoTask
                    // for bundled assets or StreamInfoTask otherwise. Each started task is stored
                    // in trackInfoTask so cancelling the progress dialog can stop it.
                    if (t_audioItem.type.isLiveStream())
                    {
                        if (isDifferentFromLastBad(t_audioItem.uri))
                        {
                            trackInfoItem = t_audioItem;
                            MetadataLoader.ResultListener listener = new Audio177998$16(this, t_audioItem);

                            MetadataLoader streamMetadataTask = new MetadataLoader(listener);
                            trackInfoTask = streamMetadataTask;
                            streamMetadataTask.execute(new String[]{t_audioItem.uri});
                        }
                        else
                        {
                            // The metadata didn't work last time, so show what we have.
                            showTrackInfo(t_audioItem, TrackMetadata2.empty());
                        }
                    }
                    else
                    {
                        trackInfoItem = t_audioItem;
                        final MetadataCallback listener = new Audio177998$17(this, t_audioItem);

                        // Assets are read through a file descriptor.
                        if (t_audioItem.isAsset())
                        {
                            AssetInfoTask assetMetadataTask = new AssetInfoTask(listener);
                            trackInfoTask = assetMetadataTask;

                            try
                            {
                                String fileName = t_audioItem.uri;
                                // The asset path is the URI, prefixed with the playlist folder and
                                // a slash when the folder is non-empty; for example folder "f" and
                                // URI "a.mp3" open "f/a.mp3".
                                String assetDirectory = (playlist != null) ? playlist.folder : null;
                                if ((assetDirectory != null) && !"".equals(assetDirectory))
                                {
                                    fileName = assetDirectory + "/" + fileName;
                                }
                                assetMetadataTask.execute(new AssetFileDescriptor[]{getAssets().openFd(fileName)});
                            }
                            catch (IOException e)
                            {
                                // openFd failed before the task started, so the references are
                                // cleared and a runnable is posted to the handler instead.
                                e.printStackTrace();

                                // The task has not been started, so we don't need a reference to it.
                                trackInfoTask = null;

                                trackInfoItem = null;

                                if (handler != null)
                                {
                                    handler.post(new Audio177998$18(this, t_audioItem));
                                }
                            }
                        }
                        else
                        {
                            StreamInfoTask task = new StreamInfoTask(listener);
                            trackInfoTask = task;
                            task.execute(new String[]{t_audioItem.uri});
                        }
                    }
                }
                else
                {
                    // With no item there is nothing to fetch; a runnable is posted to the handler
                    // and the failure is logged.
                    if (handler != null) {
                        handler.post(new Audio177998$19(this));
                    }

                    Analytics.logEvent("Audio", "Show Track Info", "Error (AudioItem null)");
                }

                break;
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        // The check marks follow getShuffleMode and getRepeatMode each time the menu is prepared;
        // any shuffle mode other than SEQUENTIAL checks the "on" item, and a repeat mode outside
        // ONE_TRACK and ALL_TRACKS checks "off".
        MenuItem shuffleModeMenu = menu.findItem(R.id.shuffle_mode);
        if (shuffleModeMenu != null)
        {
            SubMenu subMenu = shuffleModeMenu.getSubMenu();
            if (subMenu != null)
            {
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                MenuItem menuItem = subMenu.findItem(shuffleMode == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (menuItem != null)
                {
                    menuItem.setChecked(true);
                }
            }
        }

        MenuItem repeatModeMenu = menu.findItem(R.id.repeat_mode);
        if (repeatModeMenu != null)
        {
            SubMenu subMenu = repeatModeMenu.getSubMenu();
            if (subMenu != null)
            {
                Playlist.RepeatMode repeatMode = getRepeatMode();

                int menuItemId = R.id.repeat_mode_off;
                switch (repeatMode)
                {
                    case ONE_TRACK:
                    {
                        menuItemId = R.id.repeat_mode_single;
                        break;
                    }
                    case ALL_TRACKS:
                    {
                        menuItemId = R.id.repeat_mode_all;
                        break;
                    }
                    default:
                    {
                        break;
                    }
                }

                MenuItem menuItem = subMenu.findItem(menuItemId);
                if (menuItem != null)
                {
                    menuItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults)
    {
        // An empty grantResults array, which the platform gives for an interrupted request, is
        // treated as a denial; a grant continues with the index kept in pendingTrackIndex, and
        // other request codes go to the base class.
        switch (requestCode)
        {
            case METADATA_RINGTONE_MENU_ITEM_GROUP:
            {
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
                {
                    startSetRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case METADATA_NOTIFICATION_SOUND_MENU_ITEM_GROUP:
            {
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
                {
                    startSetRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case METADATA_ALARM_MENU_ITEM_GROUP:
            {
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
                {
                    startSetRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            }

            default:
            {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
        }

        // Always reset the pending request code and position.
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // The settings screen's result code is not used; canWriteSettings is asked directly, and
        // when writing is allowed the saved group and index continue into
        // requestStoragePermission, otherwise the pending request is dropped.
        if (requestCode == ANDROID_APP_SETTINGS_REQUEST_CODE)
        {
            // Result of the "modify system settings" screen.
            if (canWriteSettings())
            {
                // We must have a pending request and position with which to continue.
                if ((pendingRequestCode != -1) && (pendingTrackIndex != -1))
                {
                    requestStoragePermission(pendingRequestCode, pendingTrackIndex);
                }
            }
            else
            {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    /**
     * @brief Start the refresh progress indicator, or remember to start it when the menu item exists.
     */
    private void startRefreshAnimation()
    {
        // With the menu item present the indicator starts now and the deferred flag is cleared;
        // otherwise the flag waits for onCreateOptionsMenu. For example, a PLAYLIST_NOT_LOADED
        // broadcast arriving before the menu is inflated leads to expandPlaylist setting
        // progressWhenReady true.
        if (refreshMenuItem != null)
        {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            progressWhenReady = false;
        }
        else
        {
            progressWhenReady = true;
        }
    }

    /**
     * @brief Stop the refresh progress indicator.
     */
    private void stopRefreshAnimation()
    {
        // Clearing progressWhenReady here keeps onCreateOptionsMenu from restarting an indicator
        // whose work has already finished.
        if (refreshMenuItem != null)
        {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }

        progressWhenReady = false;
    }

    /**
     * @brief Show the state of the active audio track, if there is one. We always set the
     * buttons to show "play" or "pause" based on the current state.
     */
    private void refreshPlaybackUi()
    {
        // The seek bar is looked up again on each call because onStop nulls the field. With the
        // service on our playlist, the bar gets the duration as its max, the position and total
        // times are filled, and a playing track starts the once-per-second updater; otherwise the
        // controls are reset to "0:00" and no_track and the list is redrawn.
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null)
        {
            if ((audioService != null) && isCurrentPlaylistActive())
            {
                seekBar.setEnabled(true);

                if (audioService.hasTrack())
                {
                    seekBar.setMax(audioService.getDuration());

                    // Set the track title.
                    if ((trackTitleView == null) || (statusText == null) || statusText.equals(getString(R.string.no_track)))
                    {
                        // The title is replaced by the service's now-playing text only when no
                        // title view is cached, no title is set, or it reads no_track, so a title
                        // set by a broadcast or an error message is kept.
                        String title = audioService.getNowPlayingText();
                        setTrackTitle(title);
                    }

                    // Set how far we are into the track.
                    int position = audioService.getPosition();
                    if (position != -1)
                    {
                        seekBar.setProgress(position);

                        String currentTime = TimeFormatter.format(position);
                        setCurrentTimeText(currentTime);
                    }
                    else
                    {
                        seekBar.setProgress(0);

                        setCurrentTimeText("0:00");
                    }

                    // Set the total track time.
                    int duration = audioService.getDuration();
                    String totalTime = "0:00";
                    if (duration != -1)
                    {
                        totalTime = TimeFormatter.format(duration);
                    }
                    setTotalTimeText(totalTime);

                    if (audioService.isPlaying())
                    {
                        seekBar.postDelayed(progressUpdater, PROGRESS_UPDATE_INTERVAL_MSECS);
                    }
                }
                else
                {
                    seekBar.setProgress(0);
                }

                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
                {
                    @Override
                    public final void onProgressChanged(SeekBar seekBar, int progress, final boolean fromUser)
                    {
                        // If the change came from the user, seek the playing track.
                        boolean doNotSetPosition = (audioService == null) || !fromUser;
                        // Only user drags seek the service; setProgress calls from the updater and
                        // broadcasts arrive with fromUser false, so they do not loop back into
                        // seekTo. The time text follows the drag even when our playlist is not the
                        // active one.
                        if (!doNotSetPosition)
                        {
                            if (isCurrentPlaylistActive())
                            {
                                audioService.seekTo(progress);
                            }
                            // Update the current time text.
                            String currentTime = TimeFormatter.format(progress);
                            setCurrentTimeText(currentTime);
                        }
                    }

                    @Override
                    public final void onStartTrackingTouch(SeekBar seekBar)
                    {
                        // Do nothing
                    }

                    @Override
                    public final void onStopTrackingTouch(SeekBar seekBar)
                    {
                        // Do nothing
                    }
                });

                // audioService is non-null here because this branch requires
                // isCurrentPlaylistActive.
                updatePlayPauseButtons(audioService.isPlaying());
            }
            else
            {
                // No active track; reset the controls to their starting state.
                seekBar.setEnabled(false);
                seekBar.setProgress(0);

                updatePlayPauseButtons(false);

                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTrackTitle(getString(R.string.no_track));
                stopTitleBlink();

                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    @Override
    public final void onItemClick(final int position)
    {
        // Negative positions, such as RecyclerView.NO_POSITION (-1), are ignored.
        if (position < 0)
        {
            return;
        }

        // Called when the user clicks a row in the list.
        playTrackAt(position);

        // Track the play in the analytics.
        String event_name = analyticsEventName();
        String segment = getString(R.string.Audio177998_activity_title);
        Analytics.trackEvent("Audio", "Play", "Audio177998");
    }
    //endregion

    //region AndromoActivity Abstract and Overridden Functions
    @Override
    protected final boolean checkAccess()
    {
        return accessChecker.isEnabled(this, "none");
    }

    @Override
    protected final void setContentLayout()
    {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected final String getActivityTitle()
    {
        return getString(R.string.Audio177998_activity_title);
    }

    @Override
    protected final String getActivityType()
    {
        return "Audio";
    }

    @Override
    public final String[] getActivityClasses()
    {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    public final void refreshAds()
    {
        super.refreshAds();

        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }
    //endregion

    @Override
    protected void onRestart()
    {
        super.onRestart();

        // Only expandable playlists are revisited: a manager status of EXPANDED starts a fresh
        // expansion, SAVED reloads with a one-day max age, and any other status does nothing more.
        if (playlistExpandable)
        {
            AdManager.refresh();

            PlaylistStatus status = Audio177998_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED)
            {
                expandPlaylist();
            }
            else if (status == PlaylistStatus.SAVED)
            {
                // Reload the playlist if it is older than a day.
                long kSyncInterval = 24 * 3600 * 1000;
                loadPlaylist(kSyncInterval);
            }
        }
    }

    @Override
    protected void onUserLeaveHint()
    {
    }

    @Override
    public void onResume()
    {
        super.onResume();
    }

    @Override
    public void onPause()
    {
        super.onPause();

        // The scroll position and playlist state are written each time the activity leaves the
        // foreground, so restoreListPosition can return to them.
        saveListPosition();

        retaining = false;
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        retaining = true;

        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onStart()
    {
        super.onStart();

        // Initialize the player type.
        playerType = PodcastPreferences.getPlayerType(this);

        // Bind service
        if (!serviceBound)
        {
            // bindRequested stops a second bind while the first is still connecting; the START
            // action and PLAYER_TYPE 0 travel with the bind intent, and BIND_AUTO_CREATE creates
            // the service if it is not running.
            if (!bindRequested)
            {
                bindRequested = true;

                Intent serviceIntent = new Intent("com.belnorex.bible.king.james.audio.action.START", null, this, AudioService.class);
                serviceIntent.putExtra("com.belnorex.bible.king.james.extra.PLAYER_TYPE", 0);

                bindService(serviceIntent, serviceConnection, Context.BIND_AUTO_CREATE);
            }
        }
        // The cache service is bound on each start while unbound, and its connection then launches
        // a CacheSyncTask.
        if (!cacheBound)
        {
            bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }

        // Create and register the audio service receiver.
        if (audioServiceReceiver == null)
        {
            // Receivers go through the LocalBroadcastManager, so only broadcasts sent inside this
            // app's process reach them; each is created only when its field is null, which onStop
            // restores, so a start does not register twice.
            IntentFilter intentFilter = new IntentFilter("com.belnorex.bible.king.james.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.belnorex.bible.king.james.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.belnorex.bible.king.james.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.belnorex.bible.king.james.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.belnorex.bible.king.james.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null)
            {
                broadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
            }
        }

        // Create and register the set ringtone receiver.
        if (ringtoneReceiver == null)
        {
            IntentFilter intentFilter = new IntentFilter("com.belnorex.bible.king.james.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.belnorex.bible.king.james.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null)
            {
                broadcastManager.registerReceiver(ringtoneReceiver, intentFilter);
            }
        }

        // Create and register the playlist receiver.
        if (playlistReceiver == null)
        {
            IntentFilter intentFilter = new IntentFilter("com.belnorex.bible.king.james.Audio177998.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.belnorex.bible.king.james.Audio177998.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.belnorex.bible.king.james.Audio177998.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.belnorex.bible.king.james.Audio177998.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.belnorex.bible.king.james.Audio177998.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null)
            {
                broadcastManager.registerReceiver(playlistReceiver, intentFilter);
            }
        }

        // While audioService is still null this shows the reset controls; onServiceConnected calls
        // it again once the service is set.
        refreshPlaybackUi();
    }

    @Override
    public void onStop()
    {
        super.onStop();

        // An expandable playlist is saved unless the manager is already saving or expanding.
        if (playlistExpandable)
        {
            if (!Audio177998_PlaylistManager.isSavingOrExpanding(this))
            {
                savePlaylist();
            }
        }

        // Cancel any pending tasks.
        if (metadataTask != null)
        {
            metadataTask.cancel(true);
            metadataTask = null;
        }

        // Unregister and unbind everything
        if (serviceBound || bindRequested)
        {
            // unbindService is called even when a bind was only requested, since bindService
            // registers the connection right away; both flags are cleared so the next onStart
            // binds again.
            unbindService(serviceConnection);
            serviceBound = false;
            bindRequested = false;
        }
        if (cacheBound)
        {
            unbindService(cacheConnection);
            cacheBound = false;
        }
        if (audioServiceReceiver != null)
        {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (ringtoneReceiver != null)
        {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null)
        {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        stopTitleBlink();

        // Don't keep references to the views.
        trackTitleView = null;
        // The cached views are dropped so setTrackTitle and refreshPlaybackUi look them up again
        // after a restart.
        seekBar = null;

        stopRefreshAnimation();
    }

    private void savePlaylist()
    {
        // The playlist reaches the manager through Audio177998_PlaylistManager.setCurrentPlaylist,
        // not the intent, so it is set before startService; the intent names only the target file.
        Intent intent = new Intent("com.belnorex.bible.king.james.Audio177998.PlaylistManager.action.SAVE",
                                    null,
                                    this,
                                    Audio177998_PlaylistManager.class);
        intent.putExtra("com.belnorex.bible.king.james.PlaylistManager.extra.FILENAME", "Audio177998_playlist.json");

        Audio177998_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            // Broadcasts are ignored unless the service's playlist has the same tracks as ours, so
            // playback of another playlist does not touch these controls.
            if (isCurrentPlaylistActive() == false)
            {
                return;
            }

            if ("com.belnorex.bible.king.james.broadcast.STATE_CHANGED".equals(action))
            {
                String statusString = intent.getStringExtra("com.belnorex.bible.king.james.extra.STATE");
                intent.getIntExtra("com.belnorex.bible.king.james.extra.PLAYER_TYPE", 0);

                // valueOf throws if the STATE extra is missing or names no PlaybackState constant.
                AudioService.PlaybackState status = AudioService.PlaybackState.valueOf(statusString);

                // Preparing shows the pause button and a zeroed time before audio starts; Stopped
                // clears the title to empty unless it already reads no_track; Playing runs
                // refreshPlaybackUi to pick up the new duration and restart the updater; Paused
                // starts the blink.
                switch (status)
                {
                    case Preparing:
                    {
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }

                        updatePlayPauseButtons(true);

                        stopTitleBlink();

                        // Reset the progress bar and text.
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");

                        break;
                    }

                    case Stopped:
                    {
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }

                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }

                        setCurrentTimeText("0:00");

                        updatePlayPauseButtons(false);

                        stopTitleBlink();

                        if ((statusText != null) && (statusText.equals(getString(R.string.no_track)) == false))
                        {
                            setTrackTitle("");
                        }
                        break;
                    }

                    case Playing:
                    {
                        refreshPlaybackUi();
                        updatePlayPauseButtons(true);

                        // Stop the blinker.
                        stopTitleBlink();
                        break;
                    }

                    case Paused:
                    {
                        updatePlayPauseButtons(false);

                        showTitleBlink();
                        break;
                    }

                    default:
                    {
                        // Nothing to do.
                        break;
                    }
                }

                // Update the playlist item icons (for example, the "now playing" icon).
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("com.belnorex.bible.king.james.broadcast.POSITION_CHANGED".equals(action))
            {
                if (seekBar != null)
                {
                    // SEEK_POSITION defaults to 0 when the extra is absent.
                    final int position = intent.getIntExtra("com.belnorex.bible.king.james.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    String currentTime = TimeFormatter.format(position);
                    setCurrentTimeText(currentTime);
                }
            }
            else if ("com.belnorex.bible.king.james.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
            {
                String title = intent.getStringExtra("com.belnorex.bible.king.james.extra.NOW_PLAYING_TEXT");

                // An empty or missing now-playing text becomes no_track; a non-empty one while the
                // service is stopped blanks the title unless it reads no_track, matching the
                // Stopped case above.
                if ((title == null) || (title.length() == 0))
                {
                    title = getString(R.string.no_track);
                }
                else
                {
                    if ((audioService != null) && (audioService.getState() == AudioService.PlaybackState.Stopped))
                    {
                        if ((statusText != null) && (statusText.equals(getString(R.string.no_track)) == false))
                        {
                            title = "";
                        }
                    }
                }

                setTrackTitle(title);
            }
            else if (!"com.belnorex.bible.king.james.broadcast.TRACK_CHANGED".equals(action)
                    && "com.belnorex.bible.king.james.broadcast.ERROR".equals(action))
            {
                // Show the error in the title.
                String errorMessage = intent.getStringExtra("com.belnorex.bible.king.james.extra.ERROR_MESSAGE");
                // Only ERROR reaches this branch, since TRACK_CHANGED is excluded; a missing
                // message leaves the title unchanged.
                if (errorMessage != null)
                {
                    setTrackTitle(errorMessage);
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
     * Adopts the manager's playlist after a load or expansion, starts an expansion when no saved
     * playlist could be loaded, and stops the refresh indicator after an expansion or an
     * ERROR_EXPANDING status.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if ("com.belnorex.bible.king.james.Audio177998.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
            {
                // Computed before playlist is replaced: true when the service is bound and has no
                // playlist or one with the same tracks as the old one. For example, a bound
                // service on a different playlist gives false, and ours then reaches it only
                // through syncServicePlaylist's own checks.
                boolean usedServicePlaylist = !((audioService == null) || ((audioService.getPlaylist() != null) && !audioService.getPlaylist().isSamePlaylist(playlist)));
                // The saved modes are read before the swap so the new playlist takes the user's
                // preferences instead of its own values.
                final Playlist.RepeatMode savedRepeatMode = getRepeatMode();
                final Playlist.ShuffleMode savedShuffleMode = getShuffleMode();

                Playlist newPlaylist = Audio177998_PlaylistManager.getCurrentPlaylist();
                // Update our own playlist
                if (newPlaylist != null)
                {
                    playlist = newPlaylist;

                    playlist.repeatMode = savedRepeatMode;
                    playlist.shuffleMode = savedShuffleMode;
                    syncServicePlaylist(playlist);

                    refreshPlaylistView();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());

                    // Save the new playlist to disk.
                    savePlaylist();

                    // audioService is non-null whenever usedServicePlaylist is true; the service
                    // gets the playlist again after syncServicePlaylist, this time without the
                    // index and state matching.
                    if (usedServicePlaylist)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }

                    refreshPlaybackUi();

                    if ((audioService != null) && isCurrentPlaylistActive() && (audioService.getState() == AudioService.PlaybackState.Paused))
                    {
                        // Blink the playback time text.
                        showTitleBlink();
                    }
                }
            }
            else if ("com.belnorex.bible.king.james.Audio177998.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
            {
                // We couldn't load the playlist, so expand it.
                expandPlaylist();
            }
            else if ("com.belnorex.bible.king.james.Audio177998.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
            {
                // Same reconciliation as PLAYLIST_LOADED but without the save, then the refresh
                // indicator stops even when the manager gave no playlist.
                boolean usedServicePlaylist = !((audioService == null) || ((audioService.getPlaylist() != null) && !audioService.getPlaylist().isSamePlaylist(playlist)));
                Playlist.RepeatMode savedRepeatMode = getRepeatMode();
                Playlist.ShuffleMode savedShuffleMode = getShuffleMode();

                Playlist newPlaylist = Audio177998_PlaylistManager.getCurrentPlaylist();

                // Update our own playlist
                if (newPlaylist != null)
                {
                    playlist = newPlaylist;
                    playlist.repeatMode = savedRepeatMode;
                    playlist.shuffleMode = savedShuffleMode;
                    syncServicePlaylist(playlist);

                    refreshPlaylistView();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());

                    if (usedServicePlaylist)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }

                stopRefreshAnimation();
            }
            else if (!"com.belnorex.bible.king.james.Audio177998.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.belnorex.bible.king.james.Audio177998.PlaylistManager.broadcast.ERROR".equals(action))
            {
                // A SAVED broadcast is ignored; for ERROR only the ERROR_EXPANDING status changes
                // anything, and valueOf throws if the status names no PlaylistStatus constant.
                String statusString = intent.getStringExtra("com.belnorex.bible.king.james.PlaylistManager.extra.STATUS");
                if (statusString != null)
                {
                    switch (PlaylistStatus.valueOf(statusString))
                    {
                        case ERROR_EXPANDING:
                        {
                            stopRefreshAnimation();
                            break;
                        }
                        default:
                        {
                            break;
                        }
                    }
                }
            }
        }
    }

    /**
     * @brief Give the new playlist to the AudioService, keeping its current track where possible.
     */
    private void syncServicePlaylist(Playlist newPlaylist)
    {
        // Hands newPlaylist to the service while keeping the service's current track. When the
        // service's list does not match the playlist field and is not the same playlist as
        // newPlaylist, nothing is handed over. Otherwise the index is the service's current index
        // if it still points at the current item, else the current item is looked up in
        // newPlaylist, first as an item and then by URI. For example, a service index of -1 with
        // its current item at position 7 of newPlaylist sets index 7.
        if ((audioService != null) && (newPlaylist != null))
        {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null)
            {
                Playlist.prepare();
                if (!servicePlaylist.matches(playlist))
                {
                    if (!servicePlaylist.isSamePlaylist(newPlaylist))
                    {
                        return;
                    }

                    // Try to keep the same index. If not the same, look the track up.
                    int trackIndex = servicePlaylist.getCurrentIndex();
                    if ((trackIndex == -1) || !AudioItem.areSame(servicePlaylist.getItem(trackIndex), audioService.getCurrentItem()))
                    {
                        AudioItem audioItem = audioService.getCurrentItem();
                        if (audioItem != null)
                        {
                            trackIndex = newPlaylist.indexOf(audioItem);
                            if (trackIndex == -1)
                            {
                                trackIndex = newPlaylist.indexOfUri(audioItem.uri);
                            }
                        }
                        else
                        {
                            trackIndex = -1;
                        }
                    }

                    // If we have a valid index, use it.
                    if (newPlaylist.isValidIndex(trackIndex))
                    {
                        newPlaylist.setCurrentIndex(trackIndex);
                    }
                }

                // The service's state is copied so the playerState that saveListPosition stores
                // agrees with the service.
                newPlaylist.playerState = audioService.getState();
            }

            // With no service playlist at all, newPlaylist is handed over directly.
            audioService.setPlaylist(newPlaylist);
            audioService.startIndex = 0;
        }
    }

    /**
     * @brief Check whether the given cached file exists.
     */
    private boolean cachedFileExists(String fileName)
    {
        // False without a bound cache service or with a null or empty name; otherwise the cache
        // service turns the name into a path that is checked on disk.
        return (audioCacheService != null) && (fileName != null) && (fileName.length() > 0) && new File(audioCacheService.getFilePath(fileName)).exists();
    }

    /**
     * doInBackground runs on a background thread and reads the host's fields directly, so it sees
     * whatever playlist and service the activity holds at that moment. For each playlist item
     * known to the cache it corrects the cached flag against the file on disk and the cache
     * setting; with a service present it also starts queued auto-downloads and mirrors the playing
     * state. The Boolean result says whether any record changed.
     */
    final class CacheSyncTask
    extends AsyncTask
    {
        Audio177998 host;

        @Override
        protected final Object doInBackground(Object[] params)
        {
            Playlist hostPlaylist = host.playlist;
            AudioService audioService = host.audioService;
            boolean updated = false;

            if ((hostPlaylist != null) && (host.audioCacheService != null))
            {
                final boolean cacheEnabled = CacheSettings.isCacheEnabled();
                final boolean autoDownload = CacheSettings.isAutoDownloadEnabled();

                if (audioService != null)
                {
                    boolean playlistsMatch = host.playlist.isSamePlaylist(audioService.getPlaylist());
                    // When the service plays another playlist, AudioItem.empty() is compared
                    // instead of its current item; either way audioPlaying counts only together
                    // with playlistsMatch below.
                    AudioItem currentAudioItem = playlistsMatch ? audioService.getCurrentItem() : AudioItem.empty();

                    int listSize = host.playlist.size();

                    for (int i = 0; (i < listSize) && !isCancelled(); i++)
                    {
                        AudioItem item = host.playlist.getItem(i);
                        if (item != null)
                        {
                            final String audioUri = item.uri;
                            boolean audioPlaying = item.isSameAs(currentAudioItem);

                            if (host.audioCacheService.isAvailable(audioUri))
                            {
                                CacheItem cacheItem = host.audioCacheService.getItem(audioUri);

                                // A cached item whose file is gone, or any cached item while
                                // caching is disabled, loses its cached flag; a DOWNLOADED item
                                // not yet flagged gets the flag if caching is enabled and its file
                                // exists, or is reset to NONE.
                                if (cacheItem.cached)
                                {
                                    // The cached file is gone, so the item is no longer cached.
                                    if (!(cacheEnabled && host.cachedFileExists(cacheItem.fileName)))
                                    {
                                        host.audioCacheService.setItemFlag(audioUri, false);
                                        updated = true;
                                    }
                                }
                                else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
                                {
                                    if (cacheEnabled && host.cachedFileExists(cacheItem.fileName))
                                    {
                                        host.audioCacheService.setItemFlag(audioUri, true);
                                    }
                                    else
                                    {
                                        host.audioCacheService.setItemStatus(audioUri, CacheItem.CacheState.NONE);
                                    }
                                    updated = true;
                                }

                                CacheItem.CacheState state = cacheItem.state;

                                // With auto-download on, QUEUED downloadable non-live items start
                                // downloading; otherwise a PLAYING or STREAMING record that is not
                                // the service's current item on this playlist becomes STOPPED.
                                if (autoDownload && (state == CacheItem.CacheState.QUEUED))
                                {
                                    if (item.isDownloadable() && !item.type.isLiveStream())
                                    {
                                        // Start a download.
                                        host.audioCacheService.download(item.uri);
                                    }
                                }
                                // Items that are no longer playing are marked as stopped.
                                else if (((state == CacheItem.CacheState.PLAYING) || (state == CacheItem.CacheState.STREAMING)) && (!playlistsMatch || !audioPlaying))
                                {
                                    host.audioCacheService.setItemStatus(audioUri, CacheItem.CacheState.STOPPED);
                                    updated = true;
                                }
                            }

                            // Mirror the state of the audio service on its current item.
                            if (playlistsMatch && audioPlaying)
                            {
                                // The current item's record mirrors the service: STREAMING or
                                // PLAYING while it plays, PAUSED while paused, unchanged
                                // otherwise; this runs even when the cache does not report the URI
                                // as available.
                                if (audioService.isPlaying())
                                {
                                    if (audioService.isStreaming())
                                    {
                                        host.audioCacheService.setItemStatus(audioUri, CacheItem.CacheState.STREAMING);
                                    }
                                    else
                                    {
                                        host.audioCacheService.setItemStatus(audioUri, CacheItem.CacheState.PLAYING);
                                    }
                                    updated = true;
                                }
                                else if (audioService.isPaused())
                                {
                                    host.audioCacheService.setItemStatus(audioUri, CacheItem.CacheState.PAUSED);
                                    updated = true;
                                }
                            }
                        }
                    }
                }
                else
                {
                    // Without a service only the cached-flag and DOWNLOADED corrections run.
                    int listSize = host.playlist.size();

                    for (int i = 0; (i < listSize) && !isCancelled(); i++)
                    {
                        AudioItem item = host.playlist.getItem(i);
                        if (item != null)
                        {
                            final String audioUri = item.uri;

                            if (host.audioCacheService.isAvailable(audioUri))
                            {
                                final CacheItem cacheItem = host.audioCacheService.getItem(audioUri);

                                if (cacheItem.cached)
                                {
                                    if (!(cacheEnabled && host.cachedFileExists(cacheItem.fileName)))
                                    {
                                        host.audioCacheService.setItemFlag(audioUri, false);
                                        updated = true;
                                    }
                                }
                                else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
                                {
                                    if (cacheEnabled && host.cachedFileExists(cacheItem.fileName))
                                    {
                                        host.audioCacheService.setItemFlag(audioUri, true);
                                    }
                                    else
                                    {
                                        host.audioCacheService.setItemStatus(audioUri, CacheItem.CacheState.NONE);
                                    }
                                    updated = true;
                                }
                            }
                        }
                    }
                }
            }
            else if (host.playlist != null)
            {
                AudioCacheService service = host.audioCacheService;
            }

            return updated;
        }

        @Override
        protected final void onCancelled()
        {
        }

        @Override
        protected final void onPostExecute(Object results)
        {
            Boolean result = (Boolean) results;

            // The list is redrawn on the UI thread only when a record changed and the task was not
            // cancelled.
            if (!isCancelled() && result && (host.recyclerView != null))
            {
                final RecyclerView.Adapter adapter = host.recyclerView.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * @brief Fill the track info fields from the item and the stream metadata.
     */
    private void fillTrackInfo(AudioItem audioItem, TrackMetadata2 trackInfo)
    {
        String trackInfoString;
        // Metadata that is present and not TrackMetadata2.empty() by reference adds the song title
        // under the item title after two line separators, and builds one stats line each for
        // online or offline (non-zero status means online), current and unique listeners, peak,
        // maximum and bitrate. For example, item title "A" and song "B" give "A", two separators,
        // then "B". Without metadata only the item title is used and the stats text is empty.
        if ((trackInfo != null) && (trackInfo != TrackMetadata2.empty()))
        {
            final String lineSeparator = System.getProperty("line.separator");

            trackInfoTitle = trackInfo.getSongTitle().length() > 0 ? audioItem.title + lineSeparator + lineSeparator + trackInfo.getSongTitle() : audioItem.title;

            StringBuilder builder = new StringBuilder();
            builder.append(getString(trackInfo.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline));
            builder.append(lineSeparator);
            builder.append(getString(R.string.metadata_current_listeners, trackInfo.currentListeners, trackInfo.uniqueListeners));
            builder.append(lineSeparator);
            builder.append(getString(R.string.metadata_peak_listeners, trackInfo.peakListeners));
            builder.append(lineSeparator);
            builder.append(getString(R.string.metadata_max_listeners, trackInfo.maxListeners));
            builder.append(lineSeparator);
            builder.append(getString(R.string.metadata_bitrate, trackInfo.bitrate));

            trackInfoString = builder.toString();
        }
        else
        {
            trackInfoTitle = audioItem.title;
            trackInfoString = "";
        }

        trackInfoShoutcast = trackInfoString;
        // Artist, album and year are cleared, so dialog 2 hides those sections; the description
        // comes from the item.
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = audioItem.description;
    }

    /**
     * Finishes a lookup: the task and item references are cleared at once so onSaveInstanceState
     * no longer saves the item, and the dialog work is posted so it runs on the UI thread. There
     * the progress dialog is removed, the fields filled, the scroll reset and dialog 2 shown, and
     * analytics records whether the URI differed from lastBadHtml.
     */
    void showTrackInfo(final AudioItem t_audioItem, final TrackMetadata2 trackInfo)
    {
        // The task is done, so forget about it and its item.
        trackInfoTask = null;

        trackInfoItem = null;

        // Show the dialog.
        if (handler != null)
        {
            handler.post(new Runnable()
            {
                @Override
                public final void run()
                {
                    removeDialog(3);

                    fillTrackInfo(t_audioItem, trackInfo);

                    trackInfoScrollY = 0;

                    showingTrackInfo = true;
                    showDialog(2);

                    Analytics.logEvent("Audio", "Show Track Info", isDifferentFromLastBad(t_audioItem.uri) ? "Valid 7.html" : "Invalid 7.html");
                }
            });
        }
    }

    /**
     * Ends the lookup: nothing runs or is pending any more.
     */
    static void clearTrackInfo(Audio177998 activity)
    {
        activity.trackInfoTask = null;
        activity.trackInfoItem = null;
    }

    /**
     * Resets the saved scroll so the next info dialog opens at its top.
     */
    static void refreshTrackInfo(Audio177998 activity)
    {
        activity.trackInfoScrollY = 0;
    }

    /**
     * The info dialog is built afresh for the new info.
     */
    static void prepareTrackInfoDialog(Audio177998 activity)
    {
        activity.removeDialog(2);
    }

    /**
     * @brief Update the shuffle indicator for the given shuffle mode.
     */
    void updateShuffleIcon(Playlist.ShuffleMode previousShuffleMode)
    {
        // SEQUENTIAL sets the shuffle icon in the secondary tint, SHUFFLE keeps the current icon
        // in the primary tint, and any other mode is drawn like SEQUENTIAL and returns early.
        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null)
        {
            int iconColor;

            switch (previousShuffleMode)
            {
                case SEQUENTIAL:
                {
                    shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    iconColor = secondaryTint;
                    break;
                }

                case SHUFFLE:
                {
                    iconColor = primaryTint;
                    break;
                }

                default:
                {
                    shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleButton.setColorFilter(secondaryTint, PorterDuff.Mode.SRC_IN);

                    return;
                }
            }

            shuffleButton.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /** @brief Set the playlist shuffle mode.
     *
     * @param shuffleMode the new shuffle mode
     * @param message the message to show, if any
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message)
    {
        // The mode goes onto our playlist, which is reshuffled when switching to SHUFFLE, and onto
        // the service's playlist, which is reshuffled only if its order differs from ours; when
        // both fields hold one object, as after onServiceConnected adopts the service's list, this
        // keeps it from being shuffled twice.
        final Playlist PLAYLIST = this.playlist;
        if (PLAYLIST != null)
        {
            PLAYLIST.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE)
            {
                PLAYLIST.shuffle();
            }
        }

        Playlist servicePlaylist = (audioService != null) ? audioService.getPlaylist() : null;
        if (servicePlaylist != null)
        {
            servicePlaylist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE)
            {
                // Do not shuffle again if the service list already matches ours.
                if ((PLAYLIST == null) || !servicePlaylist.hasSameOrder(PLAYLIST))
                {
                    servicePlaylist.shuffle();
                }
            }
        }

        updateShuffleIcon(shuffleMode);

        // Save to preferences
        SharedPreferences sharedPrefs = getPrefs();
        // commit writes synchronously, so getShuffleMode, which reads this preference first,
        // returns the new mode at once.
        if (sharedPrefs != null)
        {
            SharedPreferences.Editor editor = sharedPrefs.edit();
            if (editor != null)
            {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }

        // Menu selections pass null and show no toast; button taps pass a message.
        if (message != null)
        {
            if (message.length() > 0)
            {
                showToast(message);
            }
        }
    }

    /**
     * @brief Update the repeat indicator for the given repeat mode.
     *
     * @param repeatMode the new repeat mode
     */
    void updateRepeatIcon(Playlist.RepeatMode repeatMode)
    {
        ImageView repeatIcon = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatIcon != null)
        {
            // OFF uses the plain repeat icon in the secondary tint, ONE_TRACK the repeat-one icon
            // in the primary tint, and ALL_TRACKS the plain icon in the primary tint; the filter
            // set after the switch is the one left on the icon.
            int iconColor = secondaryTint;

            switch (repeatMode)
            {
                case OFF:
                {
                    repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    break;
                }
                case ONE_TRACK:
                {
                    iconColor = primaryTint;
                    repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    break;
                }
                case ALL_TRACKS:
                {
                    repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIcon.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    iconColor = primaryTint;
                    break;
                }
                default:
                {
                    repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIcon.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);

                    return;
                }
            }

            repeatIcon.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /** @brief Use the given repeat mode from now on.
     *
     * @param repeatMode the new repeat mode
     * @param message the message to show, if any
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message)
    {
        // The service, our playlist, the icon and the committed REPEAT_MODE preference are each
        // updated, so getRepeatMode returns the new value right away.
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }

        // Update the playlist if there is one.
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }

        updateRepeatIcon(repeatMode);

        // Save to preferences
        SharedPreferences sharedPrefs = getPrefs();
        if (sharedPrefs != null)
        {
            SharedPreferences.Editor editor = sharedPrefs.edit();
            if (editor != null)
            {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }

        if (message != null)
        {
            if (message.length() > 0)
            {
                showToast(message);
            }
        }
    }

    private void showConfirmDialog(final String message, final DialogInterface.OnClickListener onClickListener, final DialogInterface.OnCancelListener onCancelListener)
    {
        // Both buttons share one listener, which tells them apart by the button id it receives;
        // dismissing with back runs the cancel listener instead.
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, onClickListener).setNegativeButton(android.R.string.cancel, onClickListener).setOnCancelListener(onCancelListener).create().show();
    }

    @Override
    public void onClick(View v)
    {
        if (v == null)
        {
            return;
        }

        int clickedId = v.getId();
        if (clickedId == R.id.play)
        {
            // Play gives the service our playlist and asks it to play our current index, using 0
            // when there is no playlist.
            if (audioService != null)
            {
                audioService.setPlaylist(playlist);
                audioService.startIndex = 0;

                Intent serviceIntent = new Intent(audioService.getPlayAction(),
                        null,
                        this,
                        audioService.getClass());
                serviceIntent.putExtra("com.belnorex.bible.king.james.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                serviceIntent.putExtra("com.belnorex.bible.king.james.extra.PLAYER_TYPE", 0);
                startService(serviceIntent);

                String eventName = analyticsEventName();
                String segment = getString(R.string.Audio177998_activity_title);
                Analytics.trackEvent("Audio", "Play", "Audio177998");
            }
        }
        else if (clickedId == R.id.pause)
        {
            if (audioService != null)
            {
                Intent serviceIntent = new Intent(audioService.getPauseAction(),
                        null,
                        this,
                        audioService.getClass());
                startService(serviceIntent);
            }
        }
        else if (clickedId == R.id.stop)
        {
            if (audioService != null)
            {
                Intent serviceIntent = new Intent(audioService.getStopAction(),
                        null,
                        this,
                        audioService.getClass());
                startService(serviceIntent);
            }
        }
        else if (clickedId == R.id.prev)
        {
            // If our playlist isn't the active one, just move the selection.
            if (!isCurrentPlaylistActive())
            {
                if (playlist != null)
                {
                    playlist.previous();
                    final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                    {
                        adapter.notifyDataSetChanged();
                    }
                }
                else
                {
                    // The playlist hasn't been loaded, yet.
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
            else
            {
                // isCurrentPlaylistActive has confirmed audioService is non-null here, so the
                // service itself moves to the previous track; the next button below works the same
                // way.
                Intent serviceIntent = new Intent(audioService.getPreviousAction(),
                        null,
                        this,
                        audioService.getClass());
                startService(serviceIntent);
            }
        }
        else if (clickedId == R.id.next)
        {
            // If our playlist isn't the active one, just move the selection.
            if (!isCurrentPlaylistActive())
            {
                if (playlist != null)
                {
                    playlist.next(Playlist.AdvanceReason.MANUAL);
                    final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                    {
                        adapter.notifyDataSetChanged();
                    }
                }
                else
                {
                    // The playlist hasn't been loaded, yet.
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
            else
            {
                Intent serviceIntent = new Intent(audioService.getNextAction(),
                        null,
                        this,
                        audioService.getClass());
                startService(serviceIntent);
            }
        }
        else if (clickedId == R.id.indicator_shuffle)
        {
            // The shuffle button toggles between SEQUENTIAL and SHUFFLE, and the repeat button
            // below cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, each change confirmed by a
            // toast.
            final Playlist.ShuffleMode shuffleMode = getShuffleMode();

            if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL)
            {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            }
            else
            {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        }
        else if (clickedId == R.id.indicator_repeat)
        {
            Playlist.RepeatMode repeatMode = getRepeatMode();

            switch (repeatMode)
            {
                case OFF:
                {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                    break;
                }
                case ONE_TRACK:
                {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                    break;
                }
                case ALL_TRACKS:
                {
                    setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                    break;
                }
                default:
                {
                    break;
                }
            }
        }
    }

    private void showTitleBlink()
    {
        if (blinker != null) {
            blinker.start();
        }
    }

    private void stopTitleBlink()
    {
        // The view is forced visible after stopping so a stop between ticks does not leave it
        // hidden; nothing happens until the time view has been found.
        if ((blinker != null) && (currentTimeView != null)) {
            blinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    private void updatePlayPauseButtons(boolean playing)
    {
        // The pause button replaces play only when the service plays our playlist, so a service
        // playing another list shows play here; the buttons are looked up lazily in case onCreate
        // did not find them.
        boolean showPause = playing && isCurrentPlaylistActive();

        if (playButton == null)
        {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null)
        {
            playButton.setVisibility(showPause ? View.GONE : View.VISIBLE);
        }

        if (pauseButton == null)
        {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null)
        {
            pauseButton.setVisibility(showPause ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Builds "title (artist, album, year)" from the non-empty parts, appends the URI for remote
     * items, or uses the URI alone when there is no title, then wraps the result in listening_to.
     * For example, title T, no artist, album L and year Y give "T (L, Y)"; a null item or one with
     * neither title nor URI gives listening_to with an empty string.
     */
    private String describeTrack(AudioItem audioItem)
    {
        String retVal = "";

        if (audioItem != null)
        {
            String title = audioItem.title;
            boolean hasTitle = (title != null) && (title.length() > 0);
            if (hasTitle)
            {
                final String artist = audioItem.artist;
                final String album = audioItem.album;
                final String year = audioItem.year;

                boolean hasArtist = (artist != null) && (artist.length() > 0);
                boolean hasAlbum = (album != null) && (album.length() > 0);
                boolean hasYear = (year != null) && (year.length() > 0);
                boolean hasExtra = hasArtist || hasAlbum || hasYear;

                if (hasExtra)
                {
                    // Produce the string.
                    title += " (";
                    if (hasArtist)
                    {
                        title += artist;
                        if (hasAlbum)
                        {
                            title += ", " + album;
                        }

                        if (hasYear)
                        {
                            title += ", " + year;
                        }
                    }
                    else if (hasAlbum)
                    {
                        title += album;
                        if (hasYear)
                        {
                            title += ", " + year;
                        }
                    }
                    else if (hasYear)
                    {
                        title += year;
                    }
                    title += ")";
                }

                if (audioItem.isRemote())
                {
                    String uriString = audioItem.uri;
                    if (title.length() > 0)
                    {
                        title += " ";
                    }
                    title += uriString;
                }

                retVal = title;
            }
            else
            {
                // There is no title, so use the URI.
                String uriString = audioItem.uri;
                if ((uriString != null) && (uriString.length() > 0))
                {
                    retVal = audioItem.uri;
                }
            }
        }

        // Now use the string in a message.
        return getString(R.string.listening_to, retVal);
    }

    /** @brief Check whether this app may write the system settings. Before Android 6.0 (API
     * level 23) this is always allowed.
     *
     * @return true if we may write the settings, false otherwise
     */
    private boolean canWriteSettings()
    {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite(this) : true;
    }

    /**
     * @brief Make sure we may write to external storage, asking the user if needed, and then
     * set the sound.
     *
     * @param requestCode the context menu group, used as the permission request code
     * @param trackIndex the index of the track
     */
    private void requestStoragePermission(final int requestCode, int trackIndex)
    {
        // The group and index are stored first because the outcome arrives later, in a dialog
        // callback or onRequestPermissionsResult. Without the grant, a rationale dialog is shown
        // when the system suggests one and its OK button makes the request; otherwise the request
        // is made at once with requestCode as the permission request code. With the grant held,
        // the sound is set immediately and the pending values are cleared.
        final String PERMISSION = Manifest.permission.WRITE_EXTERNAL_STORAGE;
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;

        if (ContextCompat.checkSelfPermission(this, PERMISSION) != PackageManager.PERMISSION_GRANTED)
        {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, PERMISSION))
            {
                String message = getString(R.string.file_save_permission_request);

                DialogInterface.OnCancelListener onCancelListener = new DialogInterface.OnCancelListener()
                {
                    @Override
                    public final void onCancel(DialogInterface dialog)
                    {
                        // The user cancelled the dialog.
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                };

                DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener()
                {
                    @Override
                    public final void onClick(DialogInterface dialog, int button)
                    {
                        switch (button)
                        {
                            case DialogInterface.BUTTON_POSITIVE:
                            {
                                ActivityCompat.requestPermissions(Audio177998.this, new String[] {PERMISSION}, pendingRequestCode);
                                break;
                            }
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                            {
                                // The user chose to deny permission.
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                            }
                        }
                    }
                };

                showConfirmDialog(message, onClickListener, onCancelListener);
            }
            else
            {
                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(this, new String[] {PERMISSION}, requestCode);
            }
        }
        else
        {
            // Map the request code to the ringtone type.
            switch (requestCode)
            {
                case METADATA_RINGTONE_MENU_ITEM_GROUP:
                {
                    startSetRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                }
                case METADATA_NOTIFICATION_SOUND_MENU_ITEM_GROUP:
                {
                    startSetRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                }
                case METADATA_ALARM_MENU_ITEM_GROUP:
                {
                    startSetRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
                }
                default:
                {
                    break;
                }
            }

            pendingRequestCode = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * @brief Ask the user to allow us to write the system settings.
     *
     * @param requestCode the context menu group, used as the permission request code
     * @param trackIndex the index of the track
     */
    private void requestSettingsPermission(final int requestCode, int trackIndex)
    {
        // OK opens the system screen for writing settings for this app's package, whose result
        // returns to onActivityResult under ANDROID_APP_SETTINGS_REQUEST_CODE; cancelling or
        // denying clears the pending values.
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;

        String message = getString(R.string.write_settings_permission_request);

        DialogInterface.OnCancelListener onCancelListener = new DialogInterface.OnCancelListener()
        {
            @Override
            public final void onCancel(DialogInterface dialog)
            {
                // The user cancelled the dialog.
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        };

        DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener()
        {
            @Override
            public final void onClick(DialogInterface dialog, int button)
            {
                switch (button)
                {
                    case DialogInterface.BUTTON_POSITIVE:
                    {
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.belnorex.bible.king.james"));
                        startActivityForResult(intent, ANDROID_APP_SETTINGS_REQUEST_CODE);
                        break;
                    }
                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                    {
                        // The user chose to deny permission.
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                        break;
                    }
                }
            }
        };

        showConfirmDialog(message, onClickListener, onCancelListener);
    }

    private static String analyticsEventName()
    {
        // "Audio".toLowerCase() + "_event" gives "audio_event".
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * @brief Force refresh the playlist.
     */
    private void expandPlaylist()
    {
        // An expander with the same id, AUTOMATIC mode, saved modes and owner class as onCreate's
        // builder, but no tracks added, is handed to the manager through setCurrentPlaylist before
        // the EXPAND intent starts; the intent carries the four resource array ids, the file name
        // and SAVE_AFTER_EXPANDING. A PLAYLIST_EXPANDED broadcast, or ERROR with ERROR_EXPANDING,
        // stops the indicator started here.
        Intent intent = new Intent("com.belnorex.bible.king.james.Audio177998.PlaylistManager.action.EXPAND",
                null,
                getApplicationContext(),
                Audio177998_PlaylistManager.class);

        Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
        playlistExpander.id = "Audio177998/playlist_120";
        playlistExpander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        playlistExpander.shuffleMode = getShuffleMode();
        playlistExpander.repeatMode = getRepeatMode();
        playlistExpander.ownerClass = getClass().getName();

        Audio177998_PlaylistManager.setCurrentPlaylist(playlistExpander.build());
        intent.putExtra("com.belnorex.bible.king.james.PlaylistManager.extra.FILES_RES_ID", R.array.Audio177998_track_files);
        intent.putExtra("com.belnorex.bible.king.james.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio177998_track_titles);
        intent.putExtra("com.belnorex.bible.king.james.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio177998_track_descriptions);
        intent.putExtra("com.belnorex.bible.king.james.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio177998_track_types);
        intent.putExtra("com.belnorex.bible.king.james.PlaylistManager.extra.FILENAME", "Audio177998_playlist.json");
        intent.putExtra("com.belnorex.bible.king.james.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(intent);

        // Show the progress indicator while expanding.
        startRefreshAnimation();
    }

    /**
     * @brief The Playlist is ready. Now load its data into the Recycler
     * View.
     */
    private void refreshPlaylistView()
    {
        // The first call creates the adapter, later calls swap its playlist, and then the saved
        // scroll position is restored.
        if (recyclerView == null)
        {
            return;
        }

        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (null == adapter)
        {
            // This will be a new Adapter.
            recyclerView.setAdapter(new AudioListAdapter(this, this, this,
                    playlist,
                    R.layout.audio_list_row_audio177998));
        }
        else
        {
            AudioListAdapter audioListAdapter = (AudioListAdapter) adapter;
            if (audioListAdapter != null)
            {
                audioListAdapter.setPlaylist(playlist);
            }
        }

        restoreListPosition();

        // Start a pending playback, if any.
        if ((playlist != null) && (audioService != null))
        {
            // Pending auto-play starts only when the service is stopped, or paused on a different
            // playlist; a service paused on our playlist keeps its track and the request is
            // dropped. An explicit AutoPlayTrack index wins over autoPlayPending, which plays
            // index 0.
            boolean playlistsMatch;

            if (pendingAutoPlayTrack >= 0)
            {
                playlistsMatch = playlist.isSamePlaylist(audioService.getPlaylist());

                if (audioService.isStopped() || (audioService.isPaused() && !playlistsMatch))
                {
                    playTrackAt(pendingAutoPlayTrack);
                }

                pendingAutoPlayTrack = -1;
            }
            else
            {
                if (!autoPlayPending)
                {
                    return;
                }

                playlistsMatch = playlist.isSamePlaylist(audioService.getPlaylist());

                if (audioService.isStopped() || (audioService.isPaused() && !playlistsMatch))
                {
                    playTrackAt(0);
                }
            }
            autoPlayPending = false;
        }
    }

    /**
     * @brief Start playing the playlist item at the given position.
     *
     * @param position the playlist position
     */
    private void playTrackAt(int position)
    {
        // Update the current playlist, if there is one.
        if (playlist != null)
        {
            // The index is set first so the service receives a playlist already pointing at the
            // track; the item comes from the adapter, and without an item or a service nothing
            // more happens.
            playlist.setCurrentIndex(position);
        }
        AudioListAdapter audioListAdapter = (AudioListAdapter) recyclerView.getAdapter();
        AudioItem audioItem = audioListAdapter != null ? audioListAdapter.getItem(position) : null;
        if ((audioItem != null) && (audioService != null))
        {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            audioService.setAutoResume(false);

            Intent serviceIntent = new Intent(audioService.getPlayAction(),
                    null,
                    this,
                    audioService.getClass());

            serviceIntent.putExtra("com.belnorex.bible.king.james.extra.TRACK_INDEX", position);
            startService(serviceIntent);
            // The title view is re-found on the next setTrackTitle. When the service is not bound,
            // the same PLAY intent is used to bind, bindRequested is set for onStart and onStop,
            // and the UI refresh is left to onServiceConnected.
            trackTitleView = null;
            if (!serviceBound)
            {
                bindRequested = true;
                bindService(serviceIntent, serviceConnection, Context.BIND_AUTO_CREATE);
                return;
            }

            refreshPlaybackUi();
        }
    }

    private void showToast(String message)
    {
        if ((message == null) || (message.length() == 0))
        {
            return;
        }

        if (toast == null)
        {
            // Created once with empty text and a short duration; later calls change its text and
            // show it again.
            toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
        }
        if (toast != null)
        {
            toast.setText(message);
            toast.show();
        }
    }

    /**
     * Update the tints of the music controls from the given color or the toolbar theme.
     */
    private void applyThemeColors(int primaryColor)
    {
        // Primary tint.
        if (primaryColor == -1)
        {
            // With -1 the primary tint becomes the toolbar theme's text color when that attribute
            // resolves to a non-zero resource, and otherwise keeps its previous value. The
            // secondary tint starts equal to the primary one and, with a toolbar theme, becomes
            // its secondary text color computed with the primary tint passed in. Play, pause,
            // previous, next and the three texts get the primary tint; shuffle and repeat get the
            // secondary one.
            int systemTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (systemTheme != 0)
            {
                primaryTint = ThemeUtils.getTextColor(ThemeUtils.wrapTheme(this, systemTheme));
            }
        }
        else
        {
            primaryTint = primaryColor;
        }
        secondaryTint = primaryTint;

        // Secondary tint.
        int systemTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (systemTheme != 0)
        {
            secondaryTint = ThemeUtils.getSecondaryTextColor(ThemeUtils.wrapTheme(this, systemTheme), primaryTint);
        }

        // Set the tints on the audio controls.
        ImageView imgView;

        // First the play and pause buttons.
        imgView = (ImageView) findViewById(R.id.play);
        if (imgView != null)
        {
            imgView.setColorFilter(primaryTint, PorterDuff.Mode.SRC_IN);
        }

        imgView = (ImageView) findViewById(R.id.pause);
        if (imgView != null)
        {
            imgView.setColorFilter(primaryTint, PorterDuff.Mode.SRC_IN);
        }

        // Then the TextViews.
        TextView textView = (TextView) findViewById(R.id.track_title);
        if (textView != null)
        {
            textView.setTextColor(primaryTint);
        }
        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null)
        {
            textView.setTextColor(primaryTint);
        }

        // Now the prev and next.
        imgView = (ImageView) findViewById(R.id.prev);
        if (imgView != null)
        {
            imgView.setColorFilter(primaryTint, PorterDuff.Mode.SRC_IN);
        }
        imgView = (ImageView) findViewById(R.id.next);
        if (imgView != null)
        {
            imgView.setColorFilter(primaryTint, PorterDuff.Mode.SRC_IN);
        }

        // Then repeat and shuffle.
        imgView = (ImageView) findViewById(R.id.indicator_shuffle);
        if (imgView != null)
        {
            imgView.setColorFilter(secondaryTint, PorterDuff.Mode.SRC_IN);
        }

        imgView = (ImageView) findViewById(R.id.indicator_repeat);
        if (imgView != null)
        {
            imgView.setColorFilter(secondaryTint, PorterDuff.Mode.SRC_IN);
        }

        textView = (TextView) findViewById(R.id.time_total);
        if (textView != null)
        {
            textView.setTextColor(primaryTint);
        }
    }

    private void setTotalTimeText(String text)
    {
        if (totalTimeView == null)
        {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null)
        {
            totalTimeView.setText(text);
        }
    }

    private void setCurrentTimeText(String text)
    {
        if (currentTimeView == null)
        {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null)
        {
            currentTimeView.setText(text);
        }
    }

    private void setTrackTitle(String text)
    {
        // statusText is stored even when no title view exists, so onSaveInstanceState keeps the
        // text and refreshPlaybackUi can compare against it.
        statusText = text;
        if (trackTitleView == null)
        {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null)
        {
            trackTitleView.setText(text);
        }
    }

    /**
     * @brief Scroll to the saved list position.
     */
    private void restoreListPosition()
    {
        // Reads listIndex from the activity's own getPreferences file, not getPrefs, defaulting to
        // row 0.
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null)
        {
            int firstVisibleItem = prefs.getInt("listIndex", 0);
            if (layoutManager != null)
            {
                layoutManager.scrollToPosition(firstVisibleItem);
            }
        }
    }

    /**
     * @brief Save the list position and the playlist state.
     */
    private void saveListPosition()
    {
        if (layoutManager != null)
        {
            // NO_POSITION means no row is fully visible, and row 0 is saved then; the playlist's
            // player state name and current index are saved alongside and committed synchronously.
            int firstVisibleItem = layoutManager.findFirstCompletelyVisibleItemPosition();

            if (firstVisibleItem == RecyclerView.NO_POSITION)
            {
                // No item is completely visible, so use the first item.
                firstVisibleItem = 0;
            }

            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null)
            {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null)
                {
                    editor.putInt("listIndex", firstVisibleItem);

                    if (playlist != null)
                    {
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }

                    editor.commit();
                }
            }
        }
    }

    /**
     * @brief Check whether the AudioService is using a playlist with the same tracks as ours.
     */
    private boolean isCurrentPlaylistActive()
    {
        // The controls switch between local selection and service commands on this result; it is
        // false without a service or a playlist.
        return (audioService != null) && (playlist != null) && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * @brief Check whether the URI is not the last one whose metadata could not be read.
     */
    private boolean isDifferentFromLastBad(String uri)
    {
        // A null URI counts as not different, so a live stream without a URI gets empty metadata
        // instead of a fetch.
        return (uri != null) && !uri.equals(lastBadHtml);
    }

    private void loadPlaylist(long maxAge)
    {
        // The manager gets the file name and maxAge in milliseconds; PlaylistManagerReceiver
        // adopts the result on PLAYLIST_LOADED and falls back to expandPlaylist on
        // PLAYLIST_NOT_LOADED.
        Intent intent = new Intent("com.belnorex.bible.king.james.Audio177998.PlaylistManager.action.LOAD",
                null,
                this,
                Audio177998_PlaylistManager.class);

        intent.putExtra("com.belnorex.bible.king.james.PlaylistManager.extra.FILENAME", "Audio177998_playlist.json");

        // The maximum age of the saved playlist in milliseconds.
        intent.putExtra("com.belnorex.bible.king.james.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);

        startService(intent);
    }
}
