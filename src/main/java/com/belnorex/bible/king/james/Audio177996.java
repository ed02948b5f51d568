/*
 * Lists tracks from the Audio177996 resource arrays and controls their playback through a bound
 * AudioService, while AudioCacheService tracks offline copies. onCreate either builds the playlist
 * at once or has Audio177996_PlaylistManager load or expand it. In the second case
 * PlaylistManagerReceiver adopts the result, hands it to the service and repaints the list.
 * Between onStart and onStop both services are bound and three local receivers are registered, and
 * the controls mirror the service only while it plays this playlist. Sound requests from the
 * context menu pass a write-settings step and a storage-permission step, carried by
 * permissionRequestCode and pendingItemPosition, before SetRingtoneService starts. Track info runs
 * through progress dialog 3, a metadata task and then dialog 2.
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
 * Lists the tracks from the Audio177996 resource arrays and drives AudioService for them. The
 * playlist is either built directly from those arrays or, when expandable, loaded and expanded by
 * Audio177996_PlaylistManager and delivered by local broadcast. Playback lives in the bound
 * service; this activity mirrors its state only while started, and only when the service plays
 * this playlist.
 */
@SuppressWarnings("unused")
public class Audio177996 extends AndromoActivity implements View.OnClickListener, AudioListAdapter.ItemClickListener, AudioListAdapter.ContextMenuListener
{
    private static boolean isFirstRun = true;
    /**
     * Static, so one helper is shared by every instance of this activity. checkAccess passes it
     * this activity and the fixed argument "none".
     */
    private static AndromoActivity.ActivityHelper helper = new AndromoActivity.ActivityHelper();

    /**
     * True when the track arrays need expansion through Audio177996_PlaylistManager. Only then
     * does onStop save the playlist and onRestart reload or expand it.
     */
    private boolean playlistExpandable;
    /**
     * Asks for track 0 to start once both the playlist and the service exist. onCreate sets it
     * false, and onServiceConnected and refreshPlaylistView clear it after acting on it. When both
     * are set, autoPlayIndex takes precedence and needsRefresh is simply cleared.
     */
    private boolean needsRefresh;
	/**
	 * Set true by onRetainCustomNonConfigurationInstance and set false again in the next onPause.
	 */
	private boolean retainingInstance;

    /**
     * The row list. refreshPlaylistView attaches the adapter once; every other repaint in this
     * class goes through recyclerView.getAdapter().notifyDataSetChanged().
     */
    protected RecyclerView recyclerView;
    /**
     * saveListState reads the first completely visible row from it, and restoreListPosition
     * scrolls it back to that row.
     */
    protected LinearLayoutManager layoutManager;
    /**
     * Whether the options menu keeps the refresh item. Saved across recreation as
     * "NeedRefreshAction".
     */
    private boolean needRefreshAction;
    /**
     * Set when a spinner change was requested before refreshMenuItem existed; onCreateOptionsMenu
     * replays it. Saved across recreation as "StartProgressWhenActionReady".
     */
    private boolean startProgressWhenReady;
    /**
     * Non-null only while the options menu holds the refresh item. startRefreshSpinner and
     * stopRefreshSpinner expand and collapse its action view. Without it they only record or clear
     * startProgressWhenReady.
     */
    private MenuItem refreshMenuItem;

    /**
     * The playlist the list shows. It can be swapped for the service's own object in
     * onServiceConnected, or for the manager's shared object in PlaylistManagerReceiver. Each swap
     * re-points the adapter, so the rows and this field refer to one object.
     */
    private Playlist playlist;
    /**
     * The metadata fetch running for the info dialog, or null. The callbacks and showTrackInfo
     * clear it once a result arrives. onDestroy and a cancelled progress dialog cancel it first.
     */
    TrackInfoTask trackInfoTask;
    private TrackInfoLoader trackInfoLoader;
    /**
     * The background pass started on each cache-service connection. onStop cancels it and drops
     * the reference, so the next connection starts a fresh pass.
     */
    private CacheSyncTask cacheTask;
    private LocalBroadcastManager broadcastManager;
    /**
     * activeColor tints the controls and any indicator whose mode is on; inactiveColor dims an
     * indicator whose mode is off. Both get their final values only in applyThemeColors, and
     * applyColors can change them again later.
     */
    private int activeColor;
    private int inactiveColor;
    /**
     * The last text given to setTrackTitle. It is kept even when no title view exists and written
     * to the saved state. updatePlaybackControls and the receiver compare it with no_track before
     * overwriting or blanking the title.
     */
    private String statusText;

    /**
     * Passed to AdGate.getTitle when a share text falls back to the default. Nothing in this class
     * assigns it after initialisation, so those calls receive -1.
     */
    int trackIndex = -1;
    /**
     * Pending set-as-sound request: 1 ringtone, 2 notification, 3 alarm, -1 none. Together with
     * pendingItemPosition it survives the trip through the settings screen and the permission
     * prompt. Every exit path resets both fields to -1.
     */
    private int permissionRequestCode = -1;
    private int pendingItemPosition = -1;

    /**
     * Replaced with PodcastPreferences.getPlayerType on every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    private Toast toast = null;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private AudioService audioService;
    private AudioCacheService audioCacheService;
    /**
     * serviceConnected is true from onServiceConnected until onServiceDisconnected or onStop's
     * unbind. binding marks a bindService call whose connection may still be pending. onStop
     * unbinds when either flag is set and resets both together.
     */
    private boolean serviceConnected = false;
    private boolean binding = false;
    /**
     * These three flags gate the ringtone, notification and alarm entries of the row context menu
     * and the matching groups in onContextItemSelected. All three start false and nothing in this
     * class sets them, so the row menu offers only the info and share entries.
     */
    private boolean ringtoneEnabled = false;
    private boolean notificationEnabled = false;
    private boolean alarmEnabled = false;
    private boolean shareEnabled = true;
    /**
     * Controls the share item of the options menu. True keeps it as an always-shown action with
     * the share icon; false removes it from the menu.
     */
    private boolean shareActionEnabled = true;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private int controlsColor; // Background color of controls bar
    /**
     * True from the cache connection callback until onStop unbinds; onStart binds the cache
     * service again only while it is false.
     */
    private boolean cacheBound;
    private boolean blinkOn = false;
    /**
     * While paused, each tick flips the elapsed-time label. resetBlinker stops the timer and makes
     * the label visible again, so the label is never left hidden.
     */
    private BlinkTimer blinker = new BlinkTimer(new Runnable()
    {
        @Override
        public final void run()
        {
            // Ticks do nothing until setCurrentTimeText has looked up the elapsed-time label; only
            // then does the visibility start to alternate.
            if (currentTimeView != null)
            {
                // blinkOn holds the visibility for the next tick, so consecutive ticks alternate
                // between VISIBLE and INVISIBLE.
                currentTimeView.setVisibility(blinkOn ? View.VISIBLE : View.INVISIBLE);
                blinkOn = !blinkOn;
            }
        }
    });

    public Audio177996()
    {
        // These values hold only until applyThemeColors, which onCreate calls last, replaces them.
        activeColor = 0xdfffffff;
        inactiveColor = 0xdfffffff;
    }

    /**
     * Created while the activity is constructed, on the main thread, so runnables posted to it may
     * touch views.
     */
    private final Handler handler = new Handler();

    /**
     * Rotation of the default display as read in onCreate, or -1 when the window manager returned
     * no display.
     */
    private int displayRotation = -1;

    /**
     * Track to start once both the playlist and the service are ready, taken from the
     * "AutoPlayTrack" extra; -1 means none.
     */
    private int autoPlayIndex = -1;

    /**
     * Binds AudioService. The binder must be a ServiceBinder whose serviceRef yields the service,
     * because the cast fails for any other binder type.
     */
    private ServiceConnection audioConnection = new ServiceConnection()
    {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service)
        {
            // Get a reference to the AudioService class of the new service
            ServiceBinder binder = (ServiceBinder) service;
            // If get() yields null, the controls show the idle state and the playlist hand-off
            // below is skipped.
            audioService = (AudioService) binder.serviceRef.get();
            // Set before the repaint and the hand-off below. playTrack, called from here for
            // autoPlayIndex, then sees a connected service and does not bind a second time.
            serviceConnected = true;

            // Update the controls to reflect the current state of the player, if any
            updatePlaybackControls();
            // Receivers are unregistered while stopped, so a Paused broadcast may have been
            // missed. Blinking is restarted from the service's current state instead.
            if (audioService != null && isPlayingThisPlaylist()) {
                if (audioService.getState() == AudioService.PlaybackState.Paused) {
                    if (blinker != null) {
                        blinker.start();
                    }
                }
            }

            // The hand-off needs both a playlist and a service reference. If the playlist is still
            // being loaded by the manager, PlaylistManagerReceiver performs the equivalent step
            // through syncServicePlaylist once it arrives.
            if (playlist != null && audioService != null) {
                Playlist existingPlaylist = audioService.getPlaylist();
                // Only a non-empty service playlist counts as existing. A different non-empty
                // playlist in the service is left as it is, so opening this screen does not
                // replace what another screen is playing.
                if ((existingPlaylist != null) && (existingPlaylist.size() != 0)) {
                    // The service already has a playlist; just update it in case playlist expansion added new tracks
                    if (playlist.isSamePlaylist(existingPlaylist)) {
                        // From here on, this activity and its adapter use the same Playlist object
                        // the service plays from.
                        playlist = existingPlaylist;
                        // The same pair of settings, startIndex 0 and auto-resume off, is applied
                        // at every point in this class that gives the service this playlist or a
                        // matching one.
                        audioService.startIndex = 0;
                        audioService.setAutoResume(false);
                        // The adapter still holds the old object. Pointing it at the service's
                        // playlist makes the rows and the service read the same current index from
                        // one object.
                        AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(existingPlaylist);
                        }
                    }
                } else {
                    // A service with a null or empty playlist gets this playlist right away, so
                    // play, next and prev act on it.
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoResume(false);
                }
                // autoPlayIndex takes precedence over needsRefresh. Both are cleared here, so the
                // track starts once even if the service connects again later. refreshPlaylistView
                // consumes the same index if the playlist arrives after the connection.
                if (autoPlayIndex >= 0) {
                    playTrack(autoPlayIndex);
                    autoPlayIndex = -1;
                    needsRefresh = false;
                } else if (needsRefresh) {
                    playTrack(0);
                    needsRefresh = false;
                }
            }

            // Update Shuffle and Repeat button states
            updateShuffleIndicator(getShuffleMode());
            // The indicators are repainted last, after the hand-off, because getShuffleMode and
            // getRepeatMode fall back to the playlist or the service when no preferences file is
            // available.
            updateRepeatIndicator(getRepeatMode());

        }

        @Override
        public final void onServiceDisconnected(ComponentName name)
        {
            // Only the flag changes. audioService keeps its reference until onDestroy clears it,
            // and playTrack uses this flag to decide whether it must bind again.
            serviceConnected = false;
        }
    };

    /**
     * Binds AudioCacheService. Each connection folds Audio177996_cache.dat into the shared cache
     * file and starts a new CacheSyncTask that rechecks every row against the cache.
     */
    private ServiceConnection cacheConnection = new ServiceConnection()
    {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service)
        {
            // Get a reference to the AudioCacheService class of the new service
            ServiceBinder binder = (ServiceBinder) service;
            audioCacheService = (AudioCacheService) binder.serviceRef.get();
            cacheBound = true;
            audioCacheService.setCurrentFile("audio_cache.dat");

            // Merge this file into audio_cache.dat
            audioCacheService.mergeAndDelete("Audio177996_cache.dat");
            // The task reads playlist, audioService and audioCacheService directly from the
            // activity, so the pass checks whatever playlist exists when the connection arrives.
            cacheTask = new CacheSyncTask();
            cacheTask.activity = Audio177996.this;
            cacheTask.execute();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name)
        {
            // The cache service reference itself is kept. Only cacheBound and trackInfoLoader are
            // reset, and onStart binds again while cacheBound is false.
            cacheBound = false;
            trackInfoLoader = null;
        }
    };

    /**
     * Repaints the position once a second. It re-posts itself only while the service is playing,
     * so pausing or stopping ends the loop. It also stops once onStop clears seekBar.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            // A null service ends the loop without re-posting, so a tick still queued after
            // onDestroy stops at once.
            if (audioService == null)
                return;

            if (seekBar != null) {
                int seekPosition = audioService.getPosition();

                // -1 means the service has no position; the label then falls back to 0:00.
                if (seekPosition != -1) {
                    seekBar.setProgress(seekPosition);
                    setCurrentTimeText(TimeFormatter.format(seekPosition));
                } else {
                    seekBar.setProgress(seekPosition);
                    setCurrentTimeText("0:00");
                }

                if (audioService.isPlaying()) {
                    // updatePlaybackControls restarts this loop when playback resumes.
                    seekBar.postDelayed(progressUpdater, 1000L);
                }
            }
        }
    };

    /**
     * True while dialog 2 should be on screen. showTrackInfo and the callbacks set it just before
     * showDialog(2), and the dialog's OK and cancel listeners reset it. It is saved as
     * ShowingTrackInfo and, after recreation, makes onCreate load the playlist with a maximum age
     * of 0.
     */
    boolean showingTrackInfo;

    /**
     * Text for the sections of dialog 2, filled by showTrackInfo or by the callback classes and
     * saved under the TrackInfo keys, so a recreated dialog shows the same values. A null or empty
     * field hides its heading, divider and text.
     */
    String trackTitle;
    String trackArtist;
    String trackAlbum;
    String trackYear;
    String trackShoutcast;
    String trackDescription;
    /**
     * The item whose info is being fetched. onPrepareDialog for dialog 3 starts from it, so it
     * must be set before showDialog(3). A non-null value restored in onCreate counts as a pending
     * dialog.
     */
    AudioItem trackInfoItem;
    /**
     * Saved from the live scroll view only while dialog 2 shows, and reset to 0 whenever new info
     * is displayed. A posted scrollTo applies it when the description section is filled.
     */
    int trackInfoScrollY;
    /**
     * URI of the last live stream whose status page gave no metadata. Saved and restored under
     * "LastBad7Html", so a recreated activity does not fetch it again.
     */
    volatile String lastBadHtml; // Last HTML that returned invalid track metadata

    ///////////////////////////////////////////////////////////////////////////////////////////////
    // Analytics event name for this activity type
    private static String getEventName()
    {
        // Always returns "audio_event".
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * A bitmapColor of -1 means no color was given. activeColor is then derived from the toolbar
     * theme's background, and keeps its previous value if the theme has no toolbar_theme
     * attribute. Because -1 is the sentinel, opaque white (0xFFFFFFFF is -1 as an int) is treated
     * as no color. Play, pause, prev, next, title and both time labels use activeColor; the
     * shuffle and repeat indicators start in inactiveColor.
     */
    private void applyThemeColors(int bitmapColor)
    {
        // If a valid bitmap color was passed in, use it as the activeColor.
        if (bitmapColor != -1)
        {
            activeColor = bitmapColor;
        }
        else
        {
            // Use the toolbar theme's color as activeColor
            int themedTo;
            int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0)
            {
                themedTo = ThemeUtils.getTextColor(ThemeUtils.wrapTheme(this, toolbarTheme));
                activeColor = themedTo;
            }
        }

        // inactiveColor equals activeColor unless a toolbar theme exists. In that case it is the
        // dimmed mix of the toolbar background and activeColor.
        inactiveColor = activeColor;
        // Resolved again here because the first lookup above runs only when no explicit color was
        // given. An explicit color therefore still gets an inactiveColor dimmed against the
        // toolbar theme.
        int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0)
        {
            Context primaryColor = ThemeUtils.wrapTheme(this, toolbarTheme);
            inactiveColor = ThemeUtils.getSecondaryTextColor(primaryColor, activeColor);
        }

        ImageView imageView;

        // Each view is looked up by id and tinted only if present. SRC_IN keeps the icon's alpha
        // but replaces its colour with the tint, so every icon shows exactly in activeColor.
        imageView = (ImageView) findViewById(R.id.play);
        if (imageView != null)
            imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);

        imageView = (ImageView) findViewById(R.id.pause);
        if (imageView != null)
            imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);

        TextView textView = (TextView) findViewById(R.id.track_title);
        if (textView != null)
            textView.setTextColor(activeColor);

        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null)
            textView.setTextColor(activeColor);

        imageView = (ImageView) findViewById(R.id.prev);
        if (imageView != null)
            imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);

        imageView = (ImageView) findViewById(R.id.next);
        if (imageView != null)
            imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);

        // The indicators start dimmed. updateShuffleIndicator and updateRepeatIndicator switch
        // them to activeColor when their mode is on.
        imageView = (ImageView) findViewById(R.id.indicator_shuffle);
        if (imageView != null)
            imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);

        imageView = (ImageView) findViewById(R.id.indicator_repeat);
        if (imageView != null)
            imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);

        textView = (TextView) findViewById(R.id.time_total);
        if (textView != null)
            textView.setTextColor(activeColor);
    }

    /**
     * Hands the item to SetRingtoneService after a series of checks; each failed check ends in a
     * long toast. External storage must be mounted, a playlist must exist, the position must be
     * valid, and the item must not be a live stream. Ringtones additionally need telephony. type
     * must be TYPE_RINGTONE, TYPE_NOTIFICATION or TYPE_ALARM, because getSoundTypeName throws for
     * anything else.
     */
    private void setAsSound(int position, int type)
    {
        if (!isExternalStorageMounted())
        {
            // getSoundTypeName is evaluated to format each of these messages, so an unknown type
            // throws here too, even on the storage failure path.
            Toast.makeText(this, this.getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
        }
        else
        {
            if (playlist != null)
            {
                // The position is checked with isValidIndex before get, so an index the playlist
                // rejects gives the could-not-get-item toast.
                AudioItem item = (playlist.isValidIndex(position) ? playlist.getItem(position) : null);
                if (item != null)
                {
                    // Make sure this selected item is not a live stream
                    if (item.type.isLiveStream())
                    {
                        // The live-stream check comes before the telephony check, so a live stream
                        // is refused with its own message whatever sound type was requested.
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
                    }
                    else
                    {
                        // Verify that the device is not in Wifi mode if setting a ringtone
                        if (!hasTelephony() && (type == RingtoneManager.TYPE_RINGTONE))
                        {
                            Toast.makeText(this, (R.string.unable_to_set_ringtone_on_wifi), Toast.LENGTH_LONG).show();
                        }
                        else
                        {
                            // The outcome comes back as the RINGTONE_SET or ERROR broadcast that
                            // onStart registers for.
                            Intent intent = new Intent(this, SetRingtoneService.class);
                            // Three extras carry everything the service receives from here: the
                            // Parcelable item, the playlist's folder and the RingtoneManager type.
                            // startService returns at once, and the outcome comes back later as a
                            // broadcast.
                            intent.putExtra("com.belnorex.bible.king.james.SetRingtoneService.AUDIO_ITEM", item);
                            intent.putExtra("com.belnorex.bible.king.james.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            intent.putExtra("com.belnorex.bible.king.james.SetRingtoneService.RINGTONE_TYPE", type);
                            this.startService(intent);
                        }
                    }
                }
                else
                {
                    Toast.makeText(this, (R.string.error_could_not_get_selected_item), Toast.LENGTH_LONG).show();
                }
            }
            else
            {
                Toast.makeText(this, (R.string.error_no_playlist), Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * Display name for the three RingtoneManager types used in toasts. Any other value throws
     * IllegalArgumentException.
     */
    private String getSoundTypeName(int type) {

        int id;

        switch (type) {
            case RingtoneManager.TYPE_ALARM: {
                id = R.string.alarm_sound;
                break;
            }
            case RingtoneManager.TYPE_NOTIFICATION: {
                id = R.string.notification_sound;
                break;
            }
            case RingtoneManager.TYPE_RINGTONE: {
                id = R.string.ringtone;
                break;
            }
            default: {
                // The message names the rejected value; a type of 5, for example, gives "Invalid
                // type: 5".
                throw new IllegalArgumentException("Invalid type: ".concat(String.valueOf(type)));
            }
        }

        return getString(id);

    }

    /**
     * Only MEDIA_MOUNTED counts; a read-only mount counts as not mounted.
     */
    private static boolean isExternalStorageMounted() {
        // Read on every call, since storage can be mounted or unmounted while the screen is open.
        String state = Environment.getExternalStorageState();
        return (Environment.MEDIA_MOUNTED.equals(state));
    }

    /**
     * requestType 1, 2 or 3 (ringtone, notification, alarm) doubles as the runtime-permission
     * request code, so onRequestPermissionsResult can map the answer back to a sound type. Type
     * and position are stored first because the answer arrives in a later callback. When
     * permission is already held, the sound is set at once and the pending state cleared; any
     * other requestType only clears it.
     */
    private void requestStorageAndSetSound(final int requestType, final int position) {
        permissionRequestCode = requestType;
        pendingItemPosition = position;
        // Only WRITE_EXTERNAL_STORAGE is checked here; onContextItemSelected and onActivityResult
        // run the write-settings step before calling this. When no rationale is needed, the
        // request goes out directly with requestType as its code, which equals the
        // permissionRequestCode stored above.
        if (android.support.v4.content.ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // Permission has not been granted
            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

                // Show an explanation to the user *asynchronously* -- don't block
                // this thread waiting for the user's response! After the user
                // sees the explanation, request the permission again.
                DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {

                    @Override
                    public final void onClick(DialogInterface dialog, int which) {

                        switch (which) {

                            // The field is read when the button is clicked, so the code sent
                            // matches the one onRequestPermissionsResult switches on.
                            case DialogInterface.BUTTON_POSITIVE: {
                                // Whatever requestCode is passed in here will be passed back to our onRequestPermissionsResult() method
                                ActivityCompat.requestPermissions(Audio177996.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, permissionRequestCode);
                                break;
                            }
                            // Any answer other than BUTTON_POSITIVE clears the pending request, so
                            // a later result cannot act on a stale position.
                            case DialogInterface.BUTTON_NEGATIVE:
                            default: {
                                // User has selected "Cancel"; do nothing
                                permissionRequestCode = -1;
                                pendingItemPosition = -1;
                                break;
                            }
                        }
                    }
                };
                // Dismissing the dialog without an answer also clears the pending request.
                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        permissionRequestCode = -1;
                        pendingItemPosition = -1;
                    }
                };
                // The dialog returns at once. The request code is sent only when the user taps OK,
                // and every other answer clears the pending request.
                showConfirmDialog(getString(R.string.file_save_permission_request), listener, cancelListener);

            } else {
                // No explanation needed, we can request the permission.
                // Whatever requestCode is passed in here will be passed back to our onRequestPermissionsResult() method
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestType);
            }
        } else {
            // Permission has already been granted
            switch (requestType) {
                // Codes map 1 to TYPE_RINGTONE, 2 to TYPE_NOTIFICATION and 3 to TYPE_ALARM, the
                // same mapping that onRequestPermissionsResult and onContextItemSelected use.
                case 1: {
                    setAsSound(position, RingtoneManager.TYPE_RINGTONE);
                    break;
                }
                case 2: {
                    setAsSound(position, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                }
                case 3: {
                    setAsSound(position, RingtoneManager.TYPE_ALARM);
                    break;
                }
            }
            // The asynchronous paths clear the pending state in onRequestPermissionsResult or in
            // the dialog listeners instead.
            permissionRequestCode = -1;
            pendingItemPosition = -1;
        }
    }

    /**
     * Asks the user to let this app write system settings. The settings screen returns through
     * onActivityResult with code 50, which then continues with requestStorageAndSetSound using the
     * stored code and position.
     */
    private void requestWriteSettingsPermission(final int requestCode, final int position) {
        permissionRequestCode = requestCode;
        pendingItemPosition = position;
        // Setting ringtones, alarms and notification sounds requires permission to write system settings.
        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {

            @Override
            public final void onClick(DialogInterface dialog, int which) {

                switch (which) {

                    case DialogInterface.BUTTON_POSITIVE: {
                        // Let the user grant this app permission to modify system settings
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        // The package: URI opens the page for this application id only.
                        intent.setData(Uri.parse("package:com.belnorex.bible.king.james"));
                        // 50 must match the case in onActivityResult.
                        startActivityForResult(intent, 50);
                        break;
                    }

                    // Cancel and any other button clear the pending request, so nothing is left
                    // waiting for a settings result that will not come.
                    case DialogInterface.BUTTON_NEGATIVE:
                    default: {
                        // User has selected "Cancel"; do nothing
                        permissionRequestCode = -1;
                        pendingItemPosition = -1;
                        break;
                    }

                }

            }
        };

        // Back or a touch outside the dialog cancels it without choosing a button; this listener
        // covers that path with the same reset.
        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {

            @Override
            public final void onCancel(DialogInterface dialog) {
                permissionRequestCode = -1;
                pendingItemPosition = -1;
            }
        };
        showConfirmDialog(getString(R.string.write_settings_permission_request), listener, cancelListener);
    }

    /**
     * Both listeners passed in clear the pending request on any answer but BUTTON_POSITIVE.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {

        // Both buttons share one listener, which tells them apart by its which argument; the
        // cancel listener covers dismissal without a button.
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    ///////////////////////////////////////////////////////////////////////////////////////////////
    // Lifecycle Methods
    ///////////////////////////////////////////////////////////////////////////////////////////////

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        // Views are found and recyclerView configured before any playlist is built, because
        // refreshPlaylistView attaches the adapter to recyclerView. Saved state is read before the
        // playlist decision so that trackInfoPending can choose the load age.
        super.onCreate(savedInstanceState);

        // getInstance returns the process-wide LocalBroadcastManager. onStart registers the
        // receivers on this same instance and onStop unregisters them from it.
        broadcastManager = LocalBroadcastManager.getInstance(this);

        setActivityTitle(R.string.Audio177996_activity_title);

        // Inflate the controls and hook up some listeners
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            // NO_ID leaves the inflated root with the id from its own layout.
            stub.setInflatedId(View.NO_ID);
            if (stub.inflate() == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // Play and pause are kept in fields because updatePlayPauseButtons toggles their
        // visibility later; the other buttons only need this activity as their click listener.
        if (playButton == null) playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null) playButton.setOnClickListener(this);

        if (pauseButton == null) pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null) pauseButton.setOnClickListener(this);

        ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
        if (prevButton != null) prevButton.setOnClickListener(this);

        ImageButton nextButton = (ImageButton) findViewById(R.id.next);
        if (nextButton != null) nextButton.setOnClickListener(this);

        // The shuffle and repeat indicators are clickable too. onClick cycles their modes with a
        // toast, while the options-menu items change the mode without one.
        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) shuffleButton.setOnClickListener(this);

        ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatButton != null) repeatButton.setOnClickListener(this);

        // Get a handle to the RecyclerView.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // Improve performance because content is always of fixed size
        recyclerView.setHasFixedSize(true);

        // Create a LinearLayoutManager
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // True when the saved state shows dialog 2 open or an info fetch still pending. In that
        // case the playlist below is loaded with a maximum age of 0 instead of 24 h.
        boolean trackInfoPending;
        // The keys read here must match those written in onSaveInstanceState.
        if (savedInstanceState != null) {
            // Restore the track info dialog state after a configuration change
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            trackInfoPending = showingTrackInfo;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            trackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (trackInfoItem != null) {
                // A pending info item also counts as an open dialog for the load below.
                trackInfoPending = true;
            }
            trackTitle = savedInstanceState.getString("TrackInfoTitle");
            trackAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackArtist = savedInstanceState.getString("TrackInfoArtist");
            trackYear = savedInstanceState.getString("TrackInfoYear");
            trackShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            // Showing the saved status text at once keeps an error message or no_track on screen
            // until the service connects and the controls repaint.
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            // Get current startProgressWhenReady status
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            // Restored so onStop and onRestart keep treating the playlist as before without
            // calling Playlist.isExpandable again.
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");

        } else {
            trackInfoPending = false;
        }
        Intent intent = getIntent();
        if (intent != null && savedInstanceState == null) {
            // Read only on a fresh launch. After recreation savedInstanceState is non-null, so the
            // requested track is not started a second time. -1 means no request.
            autoPlayIndex = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        needsRefresh = false;

        // Is there an existing playlist from which I can restore?
        if (!Audio177996_PlaylistManager.isLoadingOrExpanding(this)) {
            // The assignment inside the condition records whether expansion is needed. A
            // non-expandable playlist is built synchronously from the resource arrays and shown at
            // once. An expandable one is loaded from Audio177996_playlist.json by the manager and
            // arrives with PLAYLIST_LOADED.
            if (!(playlistExpandable = Playlist.isExpandable(this, R.array.Audio177996_track_types, R.array.Audio177996_track_files))) {
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                // Same id string as in expandPlaylist.
                expander.id = "Audio177996/playlist_87";
                // It reads files, titles, descriptions and types from the same four arrays that
                // expandPlaylist sends to the manager, so both paths start from one source.
                Playlist.PlaylistExpander tracks = expander.addTracks(this, R.array.Audio177996_track_files, R.array.Audio177996_track_titles, R.array.Audio177996_track_descriptions, R.array.Audio177996_track_types);
                tracks.expandMode = Playlist.ExpandMode.AUTOMATIC;
                // getShuffleMode and getRepeatMode read the saved preferences here, since the
                // playlist field is still null at this point on a fresh instance.
                tracks.shuffleMode = getShuffleMode();
                tracks.repeatMode = getRepeatMode();
                tracks.ownerClass = this.getClass().getName();
                playlist = tracks.build();
                // The adapter is attached now. autoPlayIndex stays pending, because
                // refreshPlaylistView consumes it only with a service and audioService is still
                // null; onServiceConnected consumes it instead.
                refreshPlaylistView();
            } else {
                // Keeps the refresh item in the menu; onCreateOptionsMenu removes it unless this
                // flag is set.
                needRefreshAction = true;
                // The maximum age is 86,400,000 ms, which is 24 h; it is 0 while a track-info
                // dialog is showing or pending.
                loadPlaylist((!showingTrackInfo && !trackInfoPending) ? 86400000L : 0L);
            }
        } else {
            // The manager is already busy and its broadcast will deliver the playlist, so only the
            // menu state is set here. After recreation those values come from the saved state
            // instead.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio177996_track_types, R.array.Audio177996_track_files);
                needRefreshAction = playlistExpandable;
            }
            // With no menu yet, this only records the request for onCreateOptionsMenu.
            if (Audio177996_PlaylistManager.isExpanding(this)) {
                startRefreshSpinner();
            }
        }

        // Make the volume buttons control music
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // The ad goes into contentAdLayout; refreshAds later reloads into the same container.
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        WindowManager wm = (WindowManager)getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        if (display != null)
        {
            displayRotation = display.getRotation();
        }

        // -1 means no explicit color, so the toolbar theme decides.
        applyThemeColors(-1);
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    @Override
    protected void onRestart()
    {
        // Only an expandable playlist is refreshed. An EXPANDED status expands it again, a SAVED
        // status reloads it if it is at most 24 h old, and any other status does nothing.
        super.onRestart();
        // If required, load or expand the playlist
        if (playlistExpandable)
        {
            // Ads are refreshed only on this path, when the playlist is expandable.
            AdManager.refresh();
            // See if there is a saved copy of the playlist on disk
            PlaylistStatus status = Audio177996_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
            }
        }
    }

    @Override
    public void onStart()
    {
        super.onStart();

        // Read on every start, so a preference changed on another screen applies when the user
        // returns.
        playerType = PodcastPreferences.getPlayerType(this);
        // binding prevents a second bind while one is still in flight. onStop resets both flags
        // when it unbinds.
        if (!serviceConnected && !binding) {
            binding = true;
            // The bind intent carries the START action and player type 0. BIND_AUTO_CREATE creates
            // the service if it is not running, and the connection arrives later in
            // onServiceConnected.
            Intent intent = new Intent("com.belnorex.bible.king.james.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.belnorex.bible.king.james.extra.PLAYER_TYPE", 0);
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        }
        if (!cacheBound) {
            bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }

        // Register broadcast handlers
        if (audioServiceReceiver == null)
        {
            // Receivers exist only between onStart and onStop. Changes in between are picked up by
            // reading the service directly in updatePlaybackControls and onServiceConnected.
            IntentFilter audioServiceFilter = new IntentFilter("com.belnorex.bible.king.james.broadcast.STATE_CHANGED");
            audioServiceFilter.addAction("com.belnorex.bible.king.james.broadcast.NOW_PLAYING_TEXT_CHANGED");
            audioServiceFilter.addAction("com.belnorex.bible.king.james.broadcast.POSITION_CHANGED");
            audioServiceFilter.addAction("com.belnorex.bible.king.james.broadcast.TRACK_CHANGED");
            audioServiceFilter.addAction("com.belnorex.bible.king.james.broadcast.ERROR");
            // An IntentFilter matches only if every category of the intent is listed in the
            // filter, so adding DEFAULT also admits broadcasts sent with that category.
            audioServiceFilter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null)
            {
                broadcastManager.registerReceiver(audioServiceReceiver, audioServiceFilter);
            }
        }
        if (setRingtoneReceiver == null)
        {
            IntentFilter setRingtoneServiceFilter = new IntentFilter("com.belnorex.bible.king.james.SetRingtoneService.RINGTONE_SET");
            setRingtoneServiceFilter.addAction("com.belnorex.bible.king.james.SetRingtoneService.ERROR");
            setRingtoneServiceFilter.addCategory(Intent.CATEGORY_DEFAULT);

            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null)
            {
                broadcastManager.registerReceiver(setRingtoneReceiver, setRingtoneServiceFilter);
            }
        }
        if (playlistManagerReceiver == null) {
            // Only broadcasts carrying exactly one of these five action names, all with this
            // screen's prefix, reach the receiver.
            IntentFilter playlistManagerFilter = new IntentFilter("com.belnorex.bible.king.james.Audio177996.PlaylistManager.broadcast.PLAYLIST_LOADED");
            playlistManagerFilter.addAction("com.belnorex.bible.king.james.Audio177996.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistManagerFilter.addAction("com.belnorex.bible.king.james.Audio177996.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistManagerFilter.addAction("com.belnorex.bible.king.james.Audio177996.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistManagerFilter.addAction("com.belnorex.bible.king.james.Audio177996.PlaylistManager.broadcast.ERROR");
            playlistManagerFilter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                broadcastManager.registerReceiver(playlistManagerReceiver, playlistManagerFilter);
            }
        }
        // Paints the controls from whatever audioService holds now, before the new bind completes;
        // onServiceConnected repaints once connected.
        updatePlaybackControls();
    }

    @Override
    public void onResume()
    {
        super.onResume();
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onUserLeaveHint()
    {
        // This callback intentionally left blank
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        // Set when the framework retains an object across a configuration change; the next onPause
        // sets it false again.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        // Every key written here is read back in onCreate; renaming one means renaming both.
        super.onSaveInstanceState(outState);

        // Only a pending item is written. Without one the key is absent and onCreate reads null.
        if (trackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", trackInfoItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);

        // Save the track info dialog state so we can restore it after an orientation change.
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is taken from the live view only while the info dialog shows.
        // Otherwise the key is left out and onCreate reads 0.
        if (showingTrackInfo && (trackInfoView != null)) {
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

        // Save the state of the options menu
        outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        // Restored in onCreate through setTrackTitle, so the title text survives recreation.
        outState.putString("StatusText", statusText);

    }

    @Override
    public void onPause()
    {
        super.onPause();

        // Keeps the list position for restoreListPosition whenever the list is rebuilt.
        saveListState();
		retainingInstance = false;
    }

    @Override
    public void onStop()
    {
        // An expandable playlist is saved unless the manager is already saving or expanding it.
        // Then the cache task is cancelled, the service unbound and all three receivers
        // unregistered.
        super.onStop();

        // If necessary, save the playlist
        if (playlistExpandable) {
            // Skipped while the manager is busy. An expansion sent by expandPlaylist already asks
            // it to save with SAVE_AFTER_EXPANDING, and a save already running would be repeated.
            if (!Audio177996_PlaylistManager.isSavingOrExpanding(this)) {
                savePlaylist();
            }
        }

        if (cacheTask != null) {
            // cancel(true) may interrupt the worker thread. The loop also checks isCancelled
            // before each row, so the pass ends between rows.
            cacheTask.cancel(true);
            cacheTask = null;
        }

        // binding covers a bind that has not connected yet; that connection still has to be
        // released with unbindService.
        if (serviceConnected || binding) {
            unbindService(audioConnection);
            serviceConnected = false;
            binding = false;
        }
        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
        }

        // Unregister broadcast handlers
        if (audioServiceReceiver != null)
        {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (setRingtoneReceiver != null)
        {
            broadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }
        if (playlistManagerReceiver != null) {
            broadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        resetBlinker();
        // The cached views are dropped so the next start looks them up again. progressUpdater
        // stops re-posting once seekBar is null.
        trackTitleView = null;
        seekBar = null;
        // Drops any spinner request still waiting for the menu; an expansion started later
        // requests it again.
        stopRefreshSpinner();
    }

    @Override
    public void onDestroy()
    {
        // Cancelling the fetch keeps its listener from posting a dialog for a finished activity.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        trackInfoItem = null;
        // Cleared after the fetch is cancelled, so callbacks that arrive later find no service and
        // skip the calls guarded by null checks.
        audioService = null;
        super.onDestroy();
    }

    ///////////////////////////////////////////////////////////////////////////////////////////////
    // Menu Methods
    ///////////////////////////////////////////////////////////////////////////////////////////////

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        // The share item is shown as an action or removed. The refresh item stays only when
        // needRefreshAction is set, and refreshMenuItem is kept only then. A spinner request made
        // before the menu existed is applied now.
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (shareActionEnabled)
        {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null)
            {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                shareItem.setIcon(R.drawable.ic_share_black_24dp);
            }
        }
        else
        {
            menu.removeItem(R.id.share);
        }

        // Only expandable playlists have the refresh action
        if (needRefreshAction) {
            // findItem returns null if the inflated menu lacks the item. The spinner methods then
            // only record or clear startProgressWhenReady.
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                startRefreshSpinner();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem((R.id.refresh));
        }

        return super.createOptionsMenu(inflater, menu);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        // Show which RadioGroup menu item is selected
        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        // The checked items are set each time the menu opens, since the mode can change from the
        // control-bar buttons.
        if (shuffleItem != null)
        {
            SubMenu subMenu = shuffleItem.getSubMenu();
            if (subMenu != null)
            {
                // Any mode other than SEQUENTIAL checks the shuffle-on item.
                int resource = (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                MenuItem subItem = subMenu.findItem(resource);
                if (subItem != null)
                    subItem.setChecked(true);
            }
        }

        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null)
        {
            SubMenu subMenu = repeatItem.getSubMenu();
            if (subMenu != null)
            {
                Playlist.RepeatMode mode = getRepeatMode();
                // OFF, and any mode not listed, checks the repeat-off item.
                int resource = R.id.repeat_mode_off;
                switch (mode)
                {
                    case ONE_TRACK:
                        resource = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        resource = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }

                MenuItem subItem = subMenu.findItem(resource);
                if (subItem != null)
                    subItem.setChecked(true);
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Shuffle and repeat preferences live in a file named
     * "com.belnorex.bible.king.james.AudioActivity". The list position uses getPreferences, a separate
     * per-activity file.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.belnorex.bible.king.james.AudioActivity", MODE_PRIVATE);

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        // handled starts true. Any case that sets it false also sends the item to super.
        boolean handled = true;
        switch (item.getItemId())
        {
            // This item only shows the no-current-track toast.
            case R.id.goto_current_track:
            {
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;
            }
            case R.id.repeat_mode_all:
            {
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                }
                else
                {
                    handled = false;
                }
                break;
            }
            case R.id.repeat_mode_single:
            {
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                }
                else
                {
                    handled = false;
                }
                break;
            }
            case R.id.repeat_mode_off:
            {
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                }
                else
                {
                    handled = false;
                }
                break;
            }
            case R.id.shuffle_mode_on:
            {
                // handled is set false after the mode changes, so super.onOptionsItemSelected
                // still receives these two items.
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;
            }
            case R.id.shuffle_mode_off:
            {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;
            }
            case R.id.share: {

                // Share text, in order of preference: the service's now-playing text when it has a
                // track, followed by the URI for remote items; else the playlist's current item;
                // else listening_to filled with the AdGate title.
                String listeningTo = "";
                if ( (audioService != null) && audioService.hasTrack() ) {
                    // Get whatever is currently playing
                    listeningTo = audioService.getNowPlayingText();
                    // A text equal to no_track is treated as no text and replaced by an empty
                    // string, so only a real title is shared.
                    if ( (listeningTo != null) && (listeningTo.length() > 0) && !listeningTo.equals(getString(R.string.no_track))) {
                        listeningTo = getString(R.string.listening_to, listeningTo);
                    } else {
                        listeningTo = "";
                    }
                    AudioItem current = audioService.getCurrentItem();
                    if ( (current != null) && current.isRemote() ) {
                        if (listeningTo.length() > 0) {
                            listeningTo += " ";
                        }
                        listeningTo += current.uri;
                    }
                } else {
                    // Try to get the title of the currently-selected track
                    if ( (playlist != null) && (playlist.getCurrentIndex() != -1) ) {
                        // The index check above guarantees that a current track exists before
                        // getCurrentItem is called.
                        AudioItem current = playlist.getCurrentItem();
                        listeningTo = getListeningText(current);
                    }
                }
                // Reached when the service branch produced nothing, or there was neither a service
                // track nor a current playlist item.
                if (listeningTo.length() == 0) {
                    listeningTo = getString(R.string.listening_to, AdGate.getTitle(this, trackIndex));
                }
                // ACTION_SEND with text/plain lets the user pick any app that accepts plain text;
                // EXTRA_TEXT carries the sentence built above.
                Intent sendIntent = new Intent();
                sendIntent.setAction(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                sendIntent.putExtra(Intent.EXTRA_TEXT, listeningTo);
                this.startActivity(sendIntent);
                break;
            }
            case R.id.refresh: {

                // The position is saved first because refreshPlaylistView restores it after the
                // expansion arrives.
                saveListState();
                expandPlaylist();
                getEventName();
                getString(R.string.Audio177996_activity_title);
                Analytics.trackEvent("Audio", "Refresh", "Audio177996");
                Analytics.logEvent("Audio", "Refresh", null);

                break;
            }
            case R.id.stop:
            {
                if (audioService != null)
                {
                    // The action name comes from the service itself and the intent targets the
                    // service's runtime class, so the stop reaches the bound service.
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                break;
            }
            default:
            {
                handled = false;
            }
        }
        // Unhandled items, including repeat items without a playlist, fall back to super.
        return (handled || super.onOptionsItemSelected(item));
    }

    @Override
    public void onClick(View view) {

        if (view == null) {
            return;
        }

        int id = view.getId();
        if (id == R.id.play)
        {
            // Play hands the service this playlist and starts at its current index, or 0 without a
            // playlist. Without a service reference the tap does nothing.
            if (audioService != null) {
                // Play always makes this playlist the service's, replacing whatever it held, even
                // when playlist is null.
                audioService.setPlaylist(playlist);
                audioService.startIndex = 0;
                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                int currentTrack = 0;
                if (playlist != null) {
                    // The current index is sent unchanged, including -1 when no track is current.
                    currentTrack = playlist.getCurrentIndex();
                }
                intent.putExtra("com.belnorex.bible.king.james.extra.TRACK_INDEX", currentTrack);
                intent.putExtra("com.belnorex.bible.king.james.extra.PLAYER_TYPE", 0);
                startService(intent);
                getEventName();
                getString(R.string.Audio177996_activity_title);
                Analytics.trackEvent("Audio", "Play", "Audio177996");
            }
        }
        else if (id == R.id.pause)
        {
            if (audioService != null) {
                // Pause and stop go to the service whatever playlist it plays; next and prev first
                // check isPlayingThisPlaylist.
                Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                startService(intent);
            }
        }
        else if (id == R.id.stop)
        {
            if (audioService != null) {
                Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(intent);
            }
        }
        else if (id == R.id.next)
        {
            // Next and prev go to the service only when it plays this playlist. Otherwise they
            // just move this playlist's cursor and repaint the list, without starting playback.
            if (isPlayingThisPlaylist()) {
                Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                startService(intent);
            }
            else
            {
                if (playlist != null) {
                    playlist.next(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        // The whole list repaints, so every row is drawn against the moved current
                        // index.
                        adapter.notifyDataSetChanged();
                    }
                }
                else
                {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }

        }
        else if (id == R.id.prev)
        {
            if (isPlayingThisPlaylist()) {
                Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                startService(intent);
            }
            else
            {
                if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                else
                {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }

        }
        else if (id == R.id.indicator_shuffle)
        {
            // Tapping toggles between SEQUENTIAL and SHUFFLE; any other mode counts as shuffle and
            // is turned off.
            Playlist.ShuffleMode mode = getShuffleMode();
            switch (mode)
            {
                case SEQUENTIAL:
                    // A non-empty message makes setShuffleMode show a toast; the options-menu path
                    // passes null and shows none.
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, this.getString(R.string.audio_shuffle_is_on));
                    break;
                case SHUFFLE:
                default:
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, this.getString(R.string.audio_shuffle_is_off));
                    break;
            }
        }
        else if (id == R.id.indicator_repeat)
        {
            // The cycle is OFF, then ONE_TRACK, then ALL_TRACKS, then OFF again.
            Playlist.RepeatMode mode = getRepeatMode();
            switch (mode)
            {
                case OFF:
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, this.getString(R.string.repeating_current_song));
                    break;
                case ONE_TRACK:
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, this.getString(R.string.repeating_all_songs));
                    break;
                case ALL_TRACKS:
                    setRepeatMode(Playlist.RepeatMode.OFF, this.getString(R.string.repeat_is_off));
                    break;
                default:
                    break;
            }
        }

    }

    /**
     * SHUFFLE keeps the current image and only takes activeColor. Other modes reset the image and
     * dim it to inactiveColor.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
        ImageButton button = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (button != null) {
            switch (mode)
            {
                case SEQUENTIAL:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    button.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Applies the mode to this playlist and to the service's playlist, saves it under
     * PLAYLIST_MODE, and toasts only a non-empty message.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String message) {

        // Set the state of our playlist
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                // This playlist is reordered first, so the service list can then be compared with
                // the new order.
                playlist.shuffle();
            }
        }
        // Set the state of the Audio Service's playlist, if any
        Playlist serviceList = null;
        if (audioService != null) {
            serviceList = audioService.getPlaylist();
        }
        if (serviceList != null) {
            serviceList.shuffleMode = mode;
            if(mode == Playlist.ShuffleMode.SHUFFLE) {
                boolean sameList;
                if (playlist != null) {
                    // The service list is reshuffled only when its order differs from ours, so the
                    // two keep the same order.
                    sameList = serviceList.hasSameOrder(playlist);
                } else {
                    // Without a playlist of ours there is nothing to compare, so the service list
                    // is reshuffled whenever shuffle is turned on.
                    sameList = false;
                }
                if (!sameList) {
                    serviceList.shuffle();
                }
            }
        }

        // Update the Shuffle button's icon
        updateShuffleIndicator(mode);

        // Save this preference for next time
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                // commit changes the in-memory value at once and writes to storage before
                // returning, so the getShuffleMode calls that follow read the new mode.
                editor.commit();
            }
        }

        // Show a toast with the newly-selected mode
        if ((message != null) && (message.length() > 0)) {
            showToast(message);
        }

    }

    /**
     * ONE_TRACK uses the repeat-one image. OFF and ALL_TRACKS share the plain repeat image and
     * differ only in color.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode mode) {
        ImageView indicator = (ImageView) findViewById(R.id.indicator_repeat);
        if (indicator != null) {
            switch (mode)
            {
                case OFF:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    indicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    indicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Pushes the mode to the service and to this playlist, then saves it under REPEAT_MODE.
     * getRepeatMode reads that key first, so the saved value wins over the playlist's own.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        if (audioService != null) {
            // The service takes the repeat mode through its own setter, whereas setShuffleMode
            // writes the shuffle mode straight onto the service's playlist.
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        updateRepeatIndicator(mode);

        // Save this setting so we can use it next time, and a toast with the newly-selected mode
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }
        if ((message != null) && (message.length() > 0)) {
            showToast(message);
        }

    }

    /**
     * One Toast is reused, so rapid taps replace its text instead of queuing several toasts.
     */
    private void showToast(String message) {
        if ((message != null) && (message.length() > 0)) {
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
    public void onRequestPermissionsResult(final int requestCode, final String[] permissions, final int[] grantResults) {
        // Codes 1 to 3 come from requestStorageAndSetSound. An empty grantResults, meaning the
        // request was interrupted, or a denial sets nothing. The pending state is cleared for
        // every code, including those passed on to super.
        switch(requestCode) {
            // Each case reads pendingItemPosition as stored when the request went out. The shared
            // reset after the switch then clears it for every code.
            case 1: {

                // If request is cancelled, the result arrays are empty.
                if ((grantResults.length > 0)
                        && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {

                    // Permission was granted; set the ringtone.
                    setAsSound(pendingItemPosition, RingtoneManager.TYPE_RINGTONE);

                }
                break;
            }

            case 2: {

                // If request is cancelled, the result arrays are empty.
                if ((grantResults.length > 0)
                        && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {

                    // Permission was granted; set the notification sound.
                    setAsSound(pendingItemPosition, RingtoneManager.TYPE_NOTIFICATION);

                }
                break;
            }

            case 3: {

                // If request is cancelled, the result arrays are empty.
                if ((grantResults.length > 0)
                        && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {

                    // Permission was granted; set the alarm sound.
                    setAsSound(pendingItemPosition, RingtoneManager.TYPE_ALARM);

                }
                break;
            }

            default: {
                // Codes other than 1 to 3 belong to the base class.
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
        }

        permissionRequestCode = -1;
        pendingItemPosition = -1;

    }

    /**
     * When the service plays this playlist, the seek bar, times, title and play/pause buttons are
     * painted from it. Otherwise the idle state is shown: disabled bar, 0:00, the no_track title
     * and no blinking.
     */
    private void updatePlaybackControls()
    {
        // Looked up on every call, because onStop sets seekBar to null.
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if ( (audioService != null) && isPlayingThisPlaylist()) {
                seekBar.setEnabled(true);
                if (audioService.hasTrack()) {
                    // The bar's range is the duration in the service's units, so the progress from
                    // getPosition and the value passed to seekTo share one scale.
                    seekBar.setMax(audioService.getDuration());
                    // The title is replaced only when no title view is cached, or the shown text
                    // is null or no_track. Error text set by a broadcast is kept.
                    if ((trackTitleView == null) || (statusText == null) || statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    int seekPosition = audioService.getPosition();
                    String timeText;
                    if (seekPosition != -1) {
                        seekBar.setProgress(seekPosition);
                        timeText = TimeFormatter.format(seekPosition);
                    } else {
                        seekBar.setProgress(0);
                        timeText = "0:00";
                    }
                    setCurrentTimeText(timeText);
                    int durationMs = audioService.getDuration();
                    // A duration of -1 means unknown; 0:00 is shown instead.
                    timeText = (durationMs != -1) ? TimeFormatter.format(durationMs) : "0:00";
                    setTotalTimeText(timeText);
                    if (audioService.isPlaying()) {
                        // Starts the one-second progress loop.
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                } else {
                    // A service without a track leaves the bar enabled at 0, and the title and
                    // time labels keep what they showed.
                    seekBar.setProgress(0);
                }
                // A new listener is set on every repaint. Only user drags seek, and only while the
                // service plays this playlist; the time label follows the drag either way.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if ( fromUser && (audioService != null) ) {
                            if (isPlayingThisPlaylist()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTimeText(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public final void onStartTrackingTouch(SeekBar seekBar) {
                        // Intentionally empty
                    }

                    @Override
                    public final void onStopTrackingTouch(SeekBar seekBar) {
                        // Intentionally empty
                    }
                });
                // In this branch isPlayingThisPlaylist already holds, so the service's isPlaying
                // alone decides between play and pause.
                updatePlayPauseButtons(audioService.isPlaying());
            } else {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTrackTitle(getString(R.string.no_track));
                resetBlinker();
                // The rows are redrawn as well, so their states follow the idle controls.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * False when there is no service or no playlist of this activity's own.
     */
    private boolean isPlayingThisPlaylist() {

        return (audioService != null) && (playlist != null) && playlist.isSamePlaylist(audioService.getPlaylist());

    }

    /**
     * statusText is stored even when the view is missing, so it is saved with the instance state
     * and shown again after recreation.
     */
    private void setTrackTitle(String title) {

        statusText = title;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    private void setCurrentTimeText(String text) {

        // Cached after the first lookup. Unlike trackTitleView and seekBar, onStop keeps this
        // reference.
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    private void setTotalTimeText(String text) {

        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }

    /**
     * Used for the Stopped state: progress 0 and elapsed 0:00, while the total time keeps its
     * value.
     */
    private void resetSeekBar() {

        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTimeText("0:00");
    }

    /**
     * Asks the manager to rebuild the playlist from the track resource arrays and save the result
     * to Audio177996_playlist.json. The empty playlist with this id and these modes goes through
     * setCurrentPlaylist, since the intent carries only resource ids. The result arrives as
     * PLAYLIST_EXPANDED.
     */
    private void expandPlaylist() {

        // The intent is built from the application context. For an explicit service intent only
        // the package and class matter.
        Intent playlistIntent = new Intent("com.belnorex.bible.king.james.Audio177996.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio177996_PlaylistManager.class);
        // Create a playlist object for the manager to expand
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.id = "Audio177996/playlist_87";
        expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.ownerClass = this.getClass().getName();
        Audio177996_PlaylistManager.setCurrentPlaylist(expander.build());
        playlistIntent.putExtra("com.belnorex.bible.king.james.PlaylistManager.extra.FILES_RES_ID", R.array.Audio177996_track_files);
        playlistIntent.putExtra("com.belnorex.bible.king.james.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio177996_track_titles);
        playlistIntent.putExtra("com.belnorex.bible.king.james.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio177996_track_descriptions);
        playlistIntent.putExtra("com.belnorex.bible.king.james.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio177996_track_types);
        playlistIntent.putExtra("com.belnorex.bible.king.james.PlaylistManager.extra.FILENAME", "Audio177996_playlist.json");
        // SAVE_AFTER_EXPANDING asks the manager to also write the expanded result to
        // Audio177996_playlist.json. This is why onStop skips its own save while an expansion
        // runs.
        playlistIntent.putExtra("com.belnorex.bible.king.james.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(playlistIntent);
        // The spinner runs until PLAYLIST_EXPANDED arrives, or an ERROR broadcast with the
        // ERROR_EXPANDING status stops it.
        startRefreshSpinner();
        // Playlist will be loaded by the PLAYLIST_EXPANDED receiver
    }

    /**
     * The playlist goes to the manager through setCurrentPlaylist, not through the intent.
     */
    private void savePlaylist() {

        Intent playlistIntent = new Intent("com.belnorex.bible.king.james.Audio177996.PlaylistManager.action.SAVE", null, this, Audio177996_PlaylistManager.class);
        playlistIntent.putExtra("com.belnorex.bible.king.james.PlaylistManager.extra.FILENAME", "Audio177996_playlist.json");
        // The static slot is filled before startService, so the manager finds this playlist when
        // it handles SAVE. A null playlist is handed over unchanged.
        Audio177996_PlaylistManager.setCurrentPlaylist(playlist);
        startService(playlistIntent);

    }

    /**
     * Callers pass 86,400,000 (24 h) or 0. A success answers with PLAYLIST_LOADED.
     * PLAYLIST_NOT_LOADED makes the receiver call expandPlaylist.
     */
    private void loadPlaylist(long maxAgeMilliseconds) {

        Intent playlistIntent = new Intent("com.belnorex.bible.king.james.Audio177996.PlaylistManager.action.LOAD", null, this, Audio177996_PlaylistManager.class);
        playlistIntent.putExtra("com.belnorex.bible.king.james.PlaylistManager.extra.FILENAME", "Audio177996_playlist.json");
        // Passed on unchanged. onRestart and the normal onCreate path pass 86,400,000 ms; onCreate
        // passes 0 when it finds a track-info dialog open or pending.
        playlistIntent.putExtra("com.belnorex.bible.king.james.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMilliseconds);

        startService(playlistIntent);
        // Playlist will be loaded by the PLAYLIST_LOADED receiver
    }

    // Hands a newly loaded playlist to the AudioService, keeping its current track where possible
    private void syncServicePlaylist(Playlist newPlaylist) {

        // A service playing some other playlist, one that neither matches playlist nor isSameAs
        // newPlaylist, is left untouched. Callers assign playlist = newPlaylist before calling, so
        // when the service list already matches it, only the player state is copied. Otherwise the
        // playing track's position is carried over into newPlaylist.
        if ((audioService != null) && (newPlaylist != null)) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                // Playlist.prepare runs only when the service has a playlist, before any of the
                // comparisons below.
                Playlist.prepare();
                if (!servicePlaylist.matches(playlist)) {
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    // Worked case: the service list's index is 3, but its item 3 is not the item
                    // the service plays. That item is found at 5 in newPlaylist, so newPlaylist's
                    // current index becomes 5. If neither the item nor its URI is found, -1
                    // results and newPlaylist keeps its own index.
                    int currentIndex = servicePlaylist.getCurrentIndex();
                    // The service's own index is trusted only if it still points at the item the
                    // service is playing. Otherwise that item is searched for in newPlaylist.
                    if ((currentIndex == -1) || !AudioItem.areSame(servicePlaylist.getItem(currentIndex), audioService.getCurrentItem())) {
                        AudioItem current = audioService.getCurrentItem();
                        if (current != null) {
                            currentIndex = newPlaylist.indexOf(current);
                            if (currentIndex == -1) {
                                // If the item itself is not found, fall back to matching by URI.
                                currentIndex = newPlaylist.indexOfUri(current.uri);
                            }
                        } else {
                            currentIndex = -1;
                        }
                    }
                    // A -1 result, or any index newPlaylist rejects, leaves newPlaylist's own
                    // current index unchanged.
                    if (newPlaylist.isValidIndex(currentIndex)) {
                        newPlaylist.setCurrentIndex(currentIndex);
                    }
                }
                // Copied whenever the service had any playlist, including when it already matched,
                // so newPlaylist carries the service's current player state.
                newPlaylist.playerState = audioService.getState();
            }
            // A service with no playlist at all simply receives newPlaylist.
            audioService.setPlaylist(newPlaylist);
            audioService.startIndex = 0;
        }
    }

    /**
     * Does nothing until setCurrentTimeText has looked up currentTimeView.
     */
    private void resetBlinker() {

        if ( (blinker != null) && (currentTimeView != null) ) {
            blinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }

    }

    /**
     * The current index is set even without a service, so the list shows the choice. Playback
     * starts only with an adapter item at that position and a service reference. If not yet
     * connected, the play intent is also used to bind, and the controls wait for
     * onServiceConnected.
     */
    private void playTrack(int position) {

        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }
        AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
        // The item is taken from the adapter, not the playlist. A position for which the adapter
        // returns no item starts nothing, although the playlist's current index has already moved.
        AudioItem item = (adapter != null) ? adapter.getItem(position) : null;
        if ((item != null) && (audioService != null)) {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            audioService.setAutoResume(false);
            // Start the service and tell it to play this track
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.belnorex.bible.king.james.extra.TRACK_INDEX", position);
            startService(intent);
            // Dropping the cached title view lets updatePlaybackControls show the new track's
            // title.
            trackTitleView = null;
            if (!serviceConnected) {
                binding = true;
                // Setting binding here means onStart does not bind a second time and onStop also
                // unbinds this connection.
                bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
                return;
            }
            // If we already bound to the AudioService, update the controls
            updatePlaybackControls();
        }

    }

    /**
     * Exactly one of play and pause is visible; pause shows only while playing and while the
     * service plays this playlist.
     */
    private void updatePlayPauseButtons(boolean playing)
    {
        // When playing is true but the service plays another screen's playlist, play still shows,
        // because isPlayingThisPlaylist is false; the buttons swap only for this playlist.
        boolean isPlaying = playing && isPlayingThisPlaylist();
        if (playButton == null)
        {
            playButton = (ImageButton) findViewById(R.id.play);
        }

        if (playButton != null) {
            if (isPlaying)
            {
                playButton.setVisibility(View.GONE);
            }
            else
            {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null)
        {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }

        if (pauseButton != null) {
            if (isPlaying)
            {
                pauseButton.setVisibility(View.VISIBLE);
            }
            else
            {
                pauseButton.setVisibility(View.GONE);
            }
        }

    }

    ///////////////////////////////////////////////////////////////////////////////////////////////
    // Helper Methods
    ///////////////////////////////////////////////////////////////////////////////////////////////

    private Playlist.RepeatMode getRepeatMode() {

        // If getPrefs() returns a file, loadSavedRepeatMode defaults to OFF and never returns
        // null. The playlist and service fallbacks below are only reached when getPrefs() yields
        // null.
        Playlist.RepeatMode mode = loadSavedRepeatMode();
        // If we don't have a saved mode, use the one from the playlist -- or the one from the player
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

    private Playlist.ShuffleMode getShuffleMode() {

        // As with repeat, the preferences file decides the mode whenever it is available,
        // defaulting to SEQUENTIAL; the playlist and service are consulted only without it.
        Playlist.ShuffleMode mode = loadSavedShuffleMode();
        // If we don't have a saved mode, use the one from the playlist -- or the one from the player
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

    /**
     * Returns null only when getPrefs yields null. Otherwise it returns the stored REPEAT_MODE
     * name, or OFF when none is stored.
     */
    private Playlist.RepeatMode loadSavedRepeatMode() {

        Playlist.RepeatMode mode = null;
        SharedPreferences preferences = getPrefs();
        if (preferences != null) {
            // A stored name that is not a RepeatMode constant makes valueOf throw
            // IllegalArgumentException.
            mode = Playlist.RepeatMode.valueOf(preferences.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }
        return mode;

    }

    /**
     * Returns null only when getPrefs yields null. Otherwise it returns the stored PLAYLIST_MODE
     * name, or SEQUENTIAL when none is stored.
     */
    private Playlist.ShuffleMode loadSavedShuffleMode() {

        Playlist.ShuffleMode mode = null;
        SharedPreferences preferences = getPrefs();
        if (preferences != null) {
            // A stored name that is not a ShuffleMode constant makes valueOf throw
            // IllegalArgumentException.
            mode = Playlist.ShuffleMode.valueOf(preferences.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
        return mode;

    }

    /**
     * Defaults to true when no TelephonyManager is available; only PHONE_TYPE_NONE counts as no
     * telephony.
     */
    private boolean hasTelephony() {

        boolean telephonyEnabled = true;
        TelephonyManager telephonyManager = (TelephonyManager)this.getSystemService(Context.TELEPHONY_SERVICE);
        if (telephonyManager != null) {
            // The device may be a Wifi-only tablet
            int phoneType = telephonyManager.getPhoneType();
            if (phoneType == TelephonyManager.PHONE_TYPE_NONE) {
                telephonyEnabled = false;
            }
        }
        return telephonyEnabled;
    }

    /**
     * Scrolls to the first fully visible row stored by saveListState, or to 0 if none was stored.
     */
    private void restoreListPosition() {

        // getPreferences uses a file private to this activity class, separate from the shared mode
        // file of getPrefs.
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            // Try to restore the list position
            int listIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }

        }

    }

    /**
     * Writes listIndex, and with a playlist also its player state name and current index. It runs
     * on every pause and before a manual refresh.
     */
    private void saveListState() {

        if (layoutManager != null) {
            // -1 (no row fully visible, for example an empty list) is stored as 0.
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == -1) {
                listIndex = 0;
            }
            SharedPreferences preferences = getPreferences(MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putInt("listIndex", listIndex);
                    if (playlist != null) {
                        // playerState must be non-null here, since name() is called on it.
                        editor.putString("playerState", playlist.playerState.name());
                        int currentTrack = playlist.getCurrentIndex();
                        editor.putInt("currentTrack", currentTrack);
                    }
                    editor.commit();
                }
            }
        }

    }

    /**
     * The adapter is created once; later calls only swap its playlist. Then the saved list
     * position is restored. If both a playlist and a service exist, a pending autoPlayIndex is
     * consumed. It plays only when the service is stopped, or is paused on a different playlist,
     * so an auto-play request never interrupts anything that is playing. autoPlayIndex is cleared
     * either way.
     */
    private void refreshPlaylistView() {

        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            // The adapter receives this activity three times, as context, item-click listener and
            // context-menu listener, plus this screen's row layout.
            recyclerView.setAdapter(new AudioListAdapter(this, this, this, playlist, R.layout.audio_list_row_audio177996));
        } else {
            AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        // Restoring runs after the adapter holds the new playlist, so the stored row index applies
        // to the new rows.
        restoreListPosition();
        if (playlist != null && audioService != null) {
            boolean samePlaylist;
            if (autoPlayIndex >= 0) {
                samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                // Example: a service paused on another screen's playlist gives isPaused true and
                // samePlaylist false, so the request plays. If the service is paused on this
                // playlist, or is playing anything, the request is dropped.
                if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
                    playTrack(autoPlayIndex);
                }
                autoPlayIndex = -1;
            } else if (needsRefresh) {
                samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
                    playTrack(0);
                }
            } else {
                // Nothing is pending, so return without touching needsRefresh.
                return;
            }
            needsRefresh = false;
        }

    }

    /**
     * Builds "title (artist, album, year)" with missing parts left out, appends the URI for remote
     * items, and wraps the result in listening_to. Title "Track 1" with artist "A" and album "B"
     * gives "Track 1 (A, B)". An untitled item uses its URI, and a null item still yields
     * listening_to with an empty argument.
     */
    private String getListeningText(AudioItem item) {

        String listeningTo = "";
        if (item != null) {
            String title = item.title;
            if ( (title != null) && (title.length() > 0) ) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = (artist != null) && (artist.length() > 0);
                boolean hasAlbum = (album != null) && (album.length() > 0);
                boolean hasYear = (year != null) && (year.length() > 0);
                listeningTo = title;
                // More cases: title "T" with only year "Y" gives "T (Y)"; album "B" with year "Y"
                // gives "T (B, Y)"; no artist, album or year gives just "T".
                if (hasArtist || hasAlbum || hasYear) {
                    listeningTo += " (";
                    if (hasArtist) {
                        listeningTo += artist;
                        if (hasAlbum) {
                            listeningTo += ", " + album;
                        }
                        if (hasYear) {
                            listeningTo += ", " + year;
                        }
                    } else if (hasAlbum) {
                        listeningTo += album;
                        if (hasYear) {
                            listeningTo += ", " + year;
                        }
                    } else if (hasYear) {
                        listeningTo += year;
                    }
                    listeningTo += ")";
                }
                if (item.isRemote()) {
                    if (listeningTo.length() > 0) {
                        listeningTo += " ";
                    }
                    listeningTo += item.uri;
                }
            } else {
                // An untitled item shows its URI once, without the remote suffix.
                String path = item.uri;
                if ( (path != null) && (path.length() > 0) ) {
                    listeningTo = item.uri;
                }
            }
        }
        listeningTo = getString(R.string.listening_to, listeningTo);
        return listeningTo;

    }

    // Interface implementation methods
    @Override
    public final void onItemClick(int position) {

        // Negative positions, such as RecyclerView.NO_POSITION (-1), are ignored.
        if (position >= 0) {
            playTrack(position);
        // Analytics
        getEventName();
        getString(R.string.Audio177996_activity_title);
        Analytics.trackEvent("Audio", "Play", "Audio177996");
        }

    }

    // Interface implementations
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position)
    {
        // The group id encodes the action and the item id carries the row position: 6 info, 1
        // ringtone, 2 notification, 3 alarm, 4 share. The ringtone entry needs telephony, as
        // setAsSound does.
        if ( (playlist != null) && playlist.isValidIndex(position)) {
            // The position is validated before getItem. A real item gets its title as header and
            // an info entry; a null item gets a generic header and no info entry.
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneEnabled && hasTelephony()) {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationEnabled) {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmEnabled) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem _item) {
        // The item id is the row position; -1 goes to super. Groups 1 to 3 share one sequence:
        // write-settings permission if missing, then storage permission, then setAsSound. The
        // group number doubles as the request code.
        int itemId = _item.getItemId();
        if (itemId != -1) {
            Intent intent;
            // Groups 6 and 1 to 4 are the ones onCreateItemContextMenu adds, with the row position
            // as item id. Every group below reads itemId as a row position in the same way.
            switch (_item.getGroupId()) {
                case 6: {
                    if (playlist != null) {
                        AudioItem item = playlist.getItem(itemId);
                        if (item != null) {
                            trackInfoItem = item;
                            // onPrepareDialog starts the fetch from trackInfoItem, so it must be
                            // set before showDialog(3).
                            showDialog(3);
                        }
                    }
                    break;
                }
                case 1: {
                    if (ringtoneEnabled) {
                        // canWriteSettings is true below Android 6, so older devices go straight
                        // to the storage step.
                        boolean canSetRingtone = canWriteSettings();
                        if (!canSetRingtone) {
                            requestWriteSettingsPermission(1, itemId);
                        } else {
                            // Request permission to write files to SD card
                            requestStorageAndSetSound(1, itemId);
                        }
                    }
                    break;
                }
                case 2: {
                    if (notificationEnabled) {
                        if (!canWriteSettings()) {
                            requestWriteSettingsPermission(2, itemId);
                        } else {
                            requestStorageAndSetSound(2, itemId);
                        }
                    }
                    break;
                }
                case 3: {
                    if (alarmEnabled) {
                        if (!canWriteSettings()) {
                            requestWriteSettingsPermission(3, itemId);
                        } else {
                            requestStorageAndSetSound(3, itemId);
                        }
                    }
                    break;
                }
                case 4: {
                    if (shareEnabled) {
                        String listeningTo;
                        if (playlist != null) {
                            AudioItem item = playlist.getItem(itemId);
                            if (item != null) {
                                listeningTo = getListeningText(item);
                                if (listeningTo.length() == 0) {
                                    listeningTo = getString(R.string.listening_to, AdGate.getTitle(this, trackIndex));
                                }
                                intent = new Intent();
                                intent.setAction(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, listeningTo);
                            } else {
                                intent = null;
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            intent = null;
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                        if (intent != null) {
                            this.startActivity(intent);
                        }
                    }
                    break;
                }
                // Groups 14 and 15 both start playback of the row.
                case 14:
                case 15: {
                    playTrack(itemId);
                    getEventName();
                    getString(R.string.Audio177996_activity_title);
                    Analytics.trackEvent("Audio", "Play", "Audio177996");
                    break;
                }
                case 17: {
                    if ( (audioService != null) && (playlist != null) ) {
                        // Stop (17) and pause (16) act only on the service's current track of this
                        // playlist; other rows are ignored.
                        if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                            audioService.startIndex = 0;
                            audioService.setAutoResume(false);
                            intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                            startService(intent);
                        }
                    }
                    break;
                }
                case 18: {
                    boolean samePlaylist;
                    boolean refreshNow = false;
                    if ( (audioService != null) && (playlist != null) ) {
                        // For the playing row the service also seeks to 0. For any row the cached
                        // position is reset so the next play starts at 0. Without a cache service
                        // a non-current row is left as it is and the list is not repainted.
                        samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId);
                        // Worked case: if row 4 is the service's current track of this playlist,
                        // the service seeks to 0 and row 4's cache size is reset. For row 2 only
                        // the cache size is reset, and only with a bound cache service.
                        if (samePlaylist) {
                            audioService.startIndex = 0;
                            audioService.setAutoResume(false);
                            audioService.seekTo(0);
                            if (audioCacheService != null) {
                                audioCacheService.setItemSize(playlist.getUri(itemId), 0);
                            }
                            refreshNow = true;
                        } else {
                            if (audioCacheService != null) {
                                audioCacheService.setItemSize(playlist.getUri(itemId), 0);
                                refreshNow = true;
                            }
                        }
                        if ( refreshNow ) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                }
                case 13: {
                    if ((playlist != null) && (audioCacheService != null)) {
                        AudioItem item = playlist.getItem(itemId);
                        if (item != null) {
                            // Group 13 acts only through a bound cache service; without one the
                            // request does nothing.
                            audioCacheService.cancelDownload(item.uri);
                        }
                    }
                    break;
                }
                case 12: {
                    if (playlist != null) {
                        AudioItem item = playlist.getItem(itemId);
                        if (item != null) {
                            // Only cacheable, non-live items are downloaded. Without a bound cache
                            // service the request goes by intent with AUTOPLAY false.
                            if (item.isDownloadable() && !item.type.isLiveStream()) {
                                if (audioCacheService != null) {
                                    audioCacheService.download(item.uri);
                                } else {
                                    // Without a bound cache service the download is requested by
                                    // intent, which starts the cache service if needed.
                                    intent = new Intent("com.belnorex.bible.king.james.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                    intent.putExtra("com.belnorex.bible.king.james.extra.FROM_URI", item.uri);
                                    intent.putExtra("com.belnorex.bible.king.james.extra.AUTOPLAY", false);
                                    startService(intent);
                                }
                            }
                        }
                    }
                    break;
                }
                // Play button
                case 11: {
                    if (playlist != null) {
                        AudioItem item = playlist.getItem(itemId);
                        if (item != null) {
                            // This group acts only on downloadable rows that are not live streams;
                            // any other row is ignored.
                            if (item.isDownloadable()) {
                                if (!item.type.isLiveStream()) {
                                    // Create the PendingIntent that plays the item once it is cached
                                    int requestCode = IdGenerator.next();
                                    Playlist trackList = this.playlist;
                                    String title = item.title;
                                    intent = new Intent("com.belnorex.bible.king.james.audio.action.PLAY", null, this, AudioService.class);
                                    intent.putExtra("com.belnorex.bible.king.james.extra.TRACK_INDEX", itemId);
                                    intent.putExtra("com.belnorex.bible.king.james.extra.PLAYER_TYPE", 0);
                                    if (trackList != null) {
                                        intent.putExtra("com.belnorex.bible.king.james.extra.PLAYLIST_ID", trackList.id);
                                    }
                                    intent.putExtra("com.belnorex.bible.king.james.extra.PLAYLIST_MANAGER_PREFIX", Audio177996_PlaylistManager.getActionPrefix());
                                    if ((title != null) && (!title.isEmpty())) {
                                        intent.putExtra("com.belnorex.bible.king.james.extra.TITLE", title);
                                    }
                                    // The load intent is wrapped in a PendingIntent of its own and
                                    // carried as an extra of the play intent.
                                    Intent loadIntent = Audio177996_PlaylistManager.createLoadIntent(this, "Audio177996_playlist.json");
                                    intent.putExtra("com.belnorex.bible.king.james.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
                                    // With flags 0, an existing PendingIntent with this code and
                                    // an equal intent would be returned with its old extras rather
                                    // than replaced.
                                    PendingIntent playIntent = PendingIntent.getService(this, requestCode, intent, 0);
                                    if (playIntent != null) {
                                        if (audioCacheService != null) {
                                            audioCacheService.startDownload(item.uri, false, true, playIntent);
                                        } else {
                                            intent = new Intent("com.belnorex.bible.king.james.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                            intent.putExtra("com.belnorex.bible.king.james.extra.FROM_URI", item.uri);
                                            intent.putExtra("com.belnorex.bible.king.james.extra.AUTOPLAY", true);
                                            intent.putExtra("com.belnorex.bible.king.james.extra.AUTOPLAY_INTENT", playIntent);
                                            startService(intent);
                                        }
                                        getEventName();
                                        getString(R.string.Audio177996_activity_title);
                                        Analytics.trackEvent("Audio", "Play", "Audio177996");
                                    } else {
                                        Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                                    }
                                }
                            }
                        }
                    }
                    break;
                }
                case 19: {
                    if (playlist != null) {
                        AudioItem item = playlist.getItem(itemId);
                        if (item != null) {
                            if (audioCacheService != null) {
                                // Group 19 deletes the row's cached copy, by intent when the cache
                                // service is not bound.
                                audioCacheService.deleteItem(item.uri);
                            } else {
                                intent = new Intent("com.belnorex.bible.king.james.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.belnorex.bible.king.james.extra.FROM_URI", item.uri);
                                startService(intent);
                            }
                        }
                    }
                    break;
                }
                case 16: {
                    if ( (audioService != null) && (playlist != null) ) {
                        if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                            audioService.startIndex = 0;
                            audioService.setAutoResume(false);
                            intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                            startService(intent);
                        }
                    }
                    break;
                }
                default: {
                    return super.onContextItemSelected(_item);
                }
            }
        } else {
            return super.onContextItemSelected(_item);
        }
        // Every handled group returns true, even when its preconditions failed and nothing
        // happened.
        return true;
    }

    ///////////////////////////////////////////////////////////////////////////////////////////////
    // Dialog Methods
    ///////////////////////////////////////////////////////////////////////////////////////////////

    private View trackInfoView;

    @SuppressWarnings("RedundantCast")
    @Override
    protected Dialog onCreateDialog(int id)
    {
        // Dialog 2 shows the collected track info. Its view is kept in trackInfoView for
        // onPrepareDialog and onSaveInstanceState, and its listeners reset showingTrackInfo.
        // Dialog 3 is the indeterminate progress dialog shown while the info is fetched.
        Dialog dialog;
        switch(id) {
            case 2: {
                LayoutInflater factory = LayoutInflater.from(this);
            	// Inflated with a null parent; the AlertDialog provides the container when the
            	// view is set.
            	trackInfoView = factory.inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this).setTitle(R.string.track_info_dialog_title).setView(trackInfoView)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public final void onClick(DialogInterface dialog, int whichButton) {
                            showingTrackInfo = false;
                    }
                })
                .setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        showingTrackInfo = false;
                    }
                }).create();

                break;
            }
            case 3: {
                ProgressDialog gettingDialog = new ProgressDialog(this);
                dialog = gettingDialog;
                gettingDialog.setMessage(getString(R.string.getting_track_info));
                gettingDialog.setIndeterminate(true);
                gettingDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        // Cancelling cancels the running fetch and removes the dialog, so the next
                        // showDialog(3) builds it fresh. With no task running, cancelling leaves
                        // the dialog registered.
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            trackInfoItem = null;
                            removeDialog(3);
                        }
                    }
                });
                break;
            }
            default: {
                dialog = super.onCreateDialog(id);
            }
        }

        return dialog;
    }

    @SuppressWarnings("CastCanBeRemovedNarrowingVariableType")
    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        // Dialog 2 fills each section from the trackInfo fields. Heading, divider and text are
        // hidden together when a field is null or empty, and a missing title shows
        // track_has_no_title. Dialog 3 starts the fetch for trackInfoItem: live streams read the
        // stream's status page, assets are opened relative to playlist.folder, and anything else
        // is fetched by URI. Each path ends either in showTrackInfo or in a posted
        // removeDialog(3).
        super.onPrepareDialog(id, dialog);

        switch(id)
        {
            case 2: {
                // The fields are filled only while the info dialog is meant to show and its view
                // has been inflated.
                if (!showingTrackInfo || (trackInfoView == null)) {
                    break;
                }
                TextView textView;
                View divider;

                // Show the title
                textView = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (textView != null) {
                    textView.setText(((trackTitle != null) && (trackTitle.length() > 0)) ? trackTitle : getString(R.string.track_has_no_title));
                }

                // Hide or show the artist heading
                View header = trackInfoView.findViewById(R.id.artist_heading);
                divider = trackInfoView.findViewById(R.id.artist_line);
                textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if ((trackArtist != null) && (trackArtist.length() > 0)) {
                    if (header != null) {
                        header.setVisibility(View.VISIBLE);
                    }
                    if (divider != null) {
                        divider.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackArtist);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (header != null) {
                        header.setVisibility(View.GONE);
                    }
                    if (divider != null) {
                        divider.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                // Hide or show the album heading
                header = trackInfoView.findViewById(R.id.album_heading);
                divider = trackInfoView.findViewById(R.id.album_line);
                textView = (TextView) trackInfoView.findViewById(R.id.album_text);
                if ((trackAlbum != null) && (trackAlbum.length() > 0)) {
                    if (header != null) {
                        header.setVisibility(View.VISIBLE);
                    }
                    if (divider != null) {
                        divider.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackAlbum);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (header != null) {
                        header.setVisibility(View.GONE);
                    }
                    if (divider != null) {
                        divider.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                // Hide or show the year heading
                header = trackInfoView.findViewById(R.id.year_heading);
                divider = trackInfoView.findViewById(R.id.year_line);
                textView = (TextView) trackInfoView.findViewById(R.id.year_text);
                if ((trackYear != null) && (trackYear.length() > 0)) {
                    if (header != null) {
                        header.setVisibility(View.VISIBLE);
                    }
                    if (divider != null) {
                        divider.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackYear);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (header != null) {
                        header.setVisibility(View.GONE);
                    }
                    if (divider != null) {
                        divider.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                // Hide or show the shoutcast heading
                header = trackInfoView.findViewById(R.id.shoutcast_heading);
                divider = trackInfoView.findViewById(R.id.shoutcast_line);
                textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if ((trackShoutcast != null) && (trackShoutcast.length() > 0)) {
                    if (header != null) {
                        header.setVisibility(View.VISIBLE);
                    }
                    if (divider != null) {
                        divider.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackShoutcast);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (header != null) {
                        header.setVisibility(View.GONE);
                    }
                    if (divider != null) {
                        divider.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                // Hide or show the description heading
                header = trackInfoView.findViewById(R.id.description_heading);
                divider = trackInfoView.findViewById(R.id.description_line);
                textView = (TextView) trackInfoView.findViewById(R.id.description_text);
                if ((trackDescription != null) && (trackDescription.length() > 0)) {
                    if (header != null) {
                        header.setVisibility(View.VISIBLE);
                    }
                    if (divider != null) {
                        divider.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackDescription);
                        textView.setVisibility(View.VISIBLE);
                        // Restore scroll position, if changed
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // The scroll is posted so it runs after layout has measured the
                            // description. A scrollTo made earlier would be clamped to the old
                            // content height.
                            scrollView.post(new Runnable() {
                                @Override
                                public final void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (header != null) {
                        header.setVisibility(View.GONE);
                    }
                    if (divider != null) {
                        divider.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
                break;
            }
            case 3: {
                // Held in a final local so the callback objects keep the item even after
                // trackInfoItem is cleared.
                final AudioItem item = trackInfoItem;
                if (item != null) {
                    // Live streams: get info from the stream's HTML status page
                    if (item.type.isLiveStream()) {
                        // A URI equal to lastBadHtml returned no metadata last time. For it the
                        // fetch is skipped and only the item's own info is shown.
                        if (isNewBadHtml(item.uri)) {
                            trackInfoItem = item;
                            // The callback passes the result through the static showTrackInfo,
                            // which records an empty answer in lastBadHtml, so the next request
                            // for that URI skips the fetch.
                            MetadataLoader streamInfoTask = new MetadataLoader(new TrackInfoLoadCallback(this, item));
                            trackInfoTask = streamInfoTask;
                            streamInfoTask.execute(new String[]{item.uri});
                            return;
                        }
                        // The instance method is called directly, so lastBadHtml is left as it is
                        // and the dialog still opens with the item's own fields.
                        showTrackInfo(item, TrackMetadata2.empty());
                        return;
                    }
                    trackInfoItem = item;
                    // Assets and remote files share one callback type. It fills artist, album and
                    // year from the result instead of the stream statistics.
                    MetadataCallback trackInfoListener = new TrackInfoMetadataCallback(this, item);
                    if (item.isAsset()) {
                        AssetInfoTask assetInfoTask = new AssetInfoTask(trackInfoListener);
                        trackInfoTask = assetInfoTask;
                        try {
                            // Asset paths are relative to the playlist's folder, if any
                            String uri = item.uri;
                            String rootFolder = playlist != null ? playlist.folder : null;
                            // Asset paths are relative to the playlist folder. Folder "audio" and
                            // uri "a.mp3" open "audio/a.mp3"; a null or empty folder opens "a.mp3"
                            // as it is.
                            String path = ((rootFolder != null) && !"".equals(rootFolder)) ? rootFolder + "/" + uri : uri;
                            // openFd throws for a missing asset and also for one stored compressed
                            // in the package; both cases end in the catch below.
                            assetInfoTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                            return;
                        } catch (IOException e) {
                            // Unable to open asset; remove dialog
                            e.printStackTrace();
                            trackInfoTask = null;
                            trackInfoItem = null;
                            // removeDialog is posted so it runs after the current showDialog call
                            // has returned.
                            if (handler != null) {
                                handler.post(new TrackInfoErrorRunnable(this, item));
                            }
                            return;
                        }
                    }
                    // URI references remote file
                    StreamInfoTask metadataLoader = new StreamInfoTask(trackInfoListener);
                    trackInfoTask = metadataLoader;
                    metadataLoader.execute(new String[]{item.uri});
                    return;
                }
                // Request to display track information was made without specifying an item to display
                if (handler != null) {
                    // No item was set, so the progress dialog is removed once showDialog has
                    // returned.
                    handler.post(new TrackInfoUnavailableRunnable(this));
                }
                Analytics.logEvent("Audio", "Show Track Info", "Error (AudioItem null)");
                break;
            }
        }
    }

    /**
     * True only for a non-null path that differs from lastBadHtml. A null path never triggers a
     * fetch.
     */
    private boolean isNewBadHtml(String path) {
        boolean isNewBadHtml = (path != null) && !path.equals(lastBadHtml);
        return isNewBadHtml;
    }

    /**
     * The answer of the stream's status page.
     */
    static void showTrackInfo(Audio177996 audio, AudioItem item, TrackMetadata2 metadata) {
        // Remember a status page that gave no metadata
        if ((metadata == null) || (metadata == TrackMetadata2.empty())) {
            // metadata is compared by identity, so only the instance
            // returned by TrackMetadata2.empty() counts as empty,
            // besides null. Such a URI is remembered so the next
            // request for it skips the fetch.
            audio.lastBadHtml = item.uri;
        }
        // The instance method then clears the task and item and shows dialog 2, whatever the
        // metadata held.
        audio.showTrackInfo(item, metadata);
    }

    /**
     * Ends the lookup: nothing runs or is pending any more.
     */
    static void clearTrackInfo(Audio177996 audio) {
        audio.trackInfoTask = null;
        audio.trackInfoItem = null;
    }

    /**
     * New info opens scrolled to the top.
     */
    static void refreshTrackInfo(Audio177996 audio) {
        audio.trackInfoScrollY = 0;
    }

    /**
     * The info dialog is built afresh for the new info.
     */
    static void prepareTrackInfoView(Audio177996 audio) {
        audio.removeDialog(2);
    }

    private void showTrackInfo(final AudioItem item, final TrackMetadata2 metadata) {

        // The task and item are cleared first, so a later showDialog(3) or a recreation does not
        // restart this fetch. The rest runs on the main thread: the progress dialog is removed and
        // dialog 2 shown with fields built from the item and, for streams, the metadata.
        trackInfoTask = null;
        trackInfoItem = null;
        if (handler != null) {
            // Posting to the handler runs the dialog work on the main thread, after the current
            // callback has returned.
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    removeDialog(3);
                    // shoutcast stays empty unless non-empty metadata arrived, which hides that
                    // section of dialog 2.
                    String shoutcast = "";
                    if ((metadata != null) && (metadata != TrackMetadata2.empty())) {
                        String newLine = System.getProperty("line.separator");
                        if (metadata.getSongTitle().length() > 0) {
                            // For an item title "Radio" and a stream title "Song" this gives
                            // "Radio", two line separators, then "Song".
                            trackTitle = item.title + newLine + newLine + metadata.getSongTitle();
                        } else {
                            trackTitle = item.title;
                        }
                        // One line each: online when status is non-zero, otherwise offline;
                        // current and unique listeners; peak; maximum; bitrate.
                        shoutcast =
                                getString((metadata.status != 0) ? R.string.metadata_status_online : R.string.metadata_status_offline) + newLine
                                        + getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners) + newLine
                                        + getString(R.string.metadata_peak_listeners, metadata.peakListeners) + newLine
                                        + getString(R.string.metadata_max_listeners, metadata.maxListeners) + newLine
                                        + getString(R.string.metadata_bitrate, metadata.bitrate);
                    } else {
                        trackTitle = item.title;
                    }
                    trackShoutcast = shoutcast;
                    // Stream info and the known-bad path fill no artist, album or year; the empty
                    // strings hide those sections in dialog 2.
                    trackArtist = "";
                    trackAlbum = "";
                    trackYear = "";
                    trackDescription = item.description;
                    // A new info dialog always opens scrolled to the top.
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    // showDialog(2) leads to onPrepareDialog, which reads the fields set above, so
                    // they are assigned first. showingTrackInfo must also be true, or the fields
                    // are not applied.
                    showDialog(2);
                    boolean badHtml = isNewBadHtml(item.uri);
                    Analytics.logEvent("Audio", "Show Track Info", badHtml ? "Valid 7.html" : "Invalid 7.html");
                }
            });
        }
    }

    /**
     * Without a menu item yet, the request is recorded in startProgressWhenReady. onCreateOptionsMenu
     * calls this again once refreshMenuItem exists.
     */
    private void startRefreshSpinner() {
        if (refreshMenuItem != null) {
            // The refresh item's action view serves as the spinner; expanding it shows the spinner
            // in place of the item.
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            startProgressWhenReady = false;
        } else {
            startProgressWhenReady = true;
        }
    }

    /**
     * Always clears startProgressWhenReady, which drops any request still waiting for the menu.
     */
    private void stopRefreshSpinner() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        startProgressWhenReady = false;
    }

    @Override
    protected final void applyColors(int backgroundColor, int foregroundColor) {
        // -1 means no background color, and the controls bar keeps its current one. The foreground
        // color goes to applyThemeColors, where -1 likewise means derived from the theme.
        if (backgroundColor != -1) {
            controlsColor = backgroundColor;
            LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
            if (controls != null) {
                controls.setBackgroundColor(controlsColor);
            }
        }
        applyThemeColors(foregroundColor);
    }

    @Override
    protected final boolean checkAccess() {
        // Delegates to the shared static helper with the argument "none".
        return helper.isEnabled(this, "none");
    }

    @Override
    protected final String getActivityTitle() {

        return getString(R.string.Audio177996_activity_title);
    }

    @Override
    protected final String getActivityType() {
        return "Audio";
    }

    @Override
	public final String[] getActivityClasses() {

		return getResources().getStringArray(R.array.activity_000_classes);
		
	}

    @Override
    protected final void setContentLayout() {
        // audio_main supplies the recycler, the controls stub and the ad container that onCreate
        // looks up.
        setContentView(R.layout.audio_main);
    }
    @Override
    public final void refreshAds() {
        // After the base refresh, the content ad is reloaded into the same container onCreate
        // used.
        super.refreshAds();
        AdManager.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    }

    ///////////////////////////////////////////////////////////////////////////////////////////////
    // Ringtone/Notification Support Methods
    ///////////////////////////////////////////////////////////////////////////////////////////////

    private boolean canWriteSettings() {
        // Since Android 6, changing ringtones, alarms and notification sounds requires permission to write system settings.
        boolean canSetRingtone = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) ? Settings.System.canWrite(this) : true;
        return canSetRingtone;
    }

    @Override
    public void onActivityResult (int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case 50: {
                // 50 is the request code used by requestWriteSettingsPermission. The result code
                // is ignored: Settings.System.canWrite is read directly, whichever way the user
                // left the settings screen.
                boolean granted = canWriteSettings();
                if (granted) {
                    // Continue only if a request is still pending; a dialog listener may have
                    // cleared it.
                    if ((permissionRequestCode != -1) && (pendingItemPosition != -1)) {
                        // Now that we have permission to modify system settings, request external storage access
                        requestStorageAndSetSound(permissionRequestCode, pendingItemPosition);
                    }
                } else {
                    // User failed to grant permission; exit
                    permissionRequestCode = -1;
                    pendingItemPosition = -1;
                }
            }
            default: {
                super.onActivityResult(requestCode, resultCode, data);
            }
        }
    }

    ///////////////////////////////////////////////////////////////////////////////////////////////
    // Broadcast Receiver Classes
    ///////////////////////////////////////////////////////////////////////////////////////////////
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            // Every broadcast is ignored unless the service plays this playlist, so playback
            // started from another screen does not change these controls.
            String action = intent.getAction();

            if (!isPlayingThisPlaylist()) {
                return;
            }

            if ("com.belnorex.bible.king.james.broadcast.STATE_CHANGED".equals(action))
            {
                String state = intent.getStringExtra("com.belnorex.bible.king.james.extra.STATE");
                intent.getIntExtra("com.belnorex.bible.king.james.extra.PLAYER_TYPE", 0);

                // A null STATE extra makes valueOf throw NullPointerException, and an unknown name
                // throws IllegalArgumentException. The sender must put the name of a PlaybackState
                // constant.
                switch (AudioService.PlaybackState.valueOf(state)) {
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        // Preparing counts as playing for the buttons, so pause shows while the
                        // track loads, and the bar and elapsed time return to 0.
                        updatePlayPauseButtons(true);
                        resetBlinker();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;
                    // Stopped blanks the title, but leaves the no_track text in place if that is
                    // what shows.
                    case Stopped:
                        resetSeekBar();
                        updatePlayPauseButtons(false);
                        resetBlinker();

                        if ((statusText != null) && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    case Playing:
                        // Playing repaints the whole controls bar, which also starts the
                        // one-second progress loop again.
                        updatePlaybackControls();
                        updatePlayPauseButtons(true);
                        resetBlinker();
                        break;
                    // Only Paused starts the blinking elapsed time. Preparing, Playing and Stopped
                    // all stop it and leave the label visible.
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (blinker != null) {
                            blinker.start();
                        }
                        break;
                    default:
                        break;
                }

                // The list repaints after every state change so the row states follow playback.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("com.belnorex.bible.king.james.broadcast.POSITION_CHANGED".equals(action))
            {
                if (seekBar != null) {
                    // A broadcast without SEEK_POSITION reads as 0.
                    int seekPosition = intent.getIntExtra("com.belnorex.bible.king.james.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    setCurrentTimeText(TimeFormatter.format(seekPosition));
                }
            }
            else if ("com.belnorex.bible.king.james.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
            {
                String _textToShow = intent.getStringExtra("com.belnorex.bible.king.james.extra.NOW_PLAYING_TEXT");
                // Empty text shows no_track. While the service is stopped, a real title is blanked
                // rather than updated.
                if ((_textToShow == null) || (_textToShow.length() == 0)) {
                    _textToShow = getString(R.string.no_track);
                } else if ( (audioService != null) && (audioService.getState() == AudioService.PlaybackState.Stopped)
                        && (statusText != null) && !statusText.equals(getString(R.string.no_track))) {
                    _textToShow = "";
                }
                setTrackTitle(_textToShow);
            }
            else if ("com.belnorex.bible.king.james.broadcast.TRACK_CHANGED".equals(action))
            {
            }
            else if ("com.belnorex.bible.king.james.broadcast.ERROR".equals(action))
            {
                // Extract the message and show it
                String errorMessage = intent.getStringExtra("com.belnorex.bible.king.james.extra.ERROR_MESSAGE");
                // A null message leaves the title unchanged.
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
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
            }
            else if ("com.belnorex.bible.king.james.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            // Cache broadcasts are not handled by this activity
        }
    }

    public class PlaylistManagerReceiver extends BroadcastReceiver
    {

        @Override
        public void onReceive(Context context, Intent intent) {

            // LOADED and EXPANDED both adopt the manager's shared playlist and reapply the current
            // repeat and shuffle modes; only LOADED saves it back afterwards. NOT_LOADED starts an
            // expansion. An ERROR carrying ERROR_EXPANDING only resets the refresh menu state.
            String action = intent.getAction();
            if ("com.belnorex.bible.king.james.Audio177996.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {

                // samePlaylist is computed before playlist is replaced, so it compares against the
                // old playlist. It is true when the service has no playlist, or has one that
                // isSameAs the old one; in that case the service is handed the new playlist
                // directly below.
                boolean samePlaylist = (audioService != null) ? ( (audioService.getPlaylist() == null) || audioService.getPlaylist().isSamePlaylist(playlist)) : false;
                // The modes are read before the swap, so the new playlist carries the current
                // modes instead of the ones it was saved with.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                // getCurrentPlaylist returns the manager's shared slot. A null result leaves this
                // screen's playlist, service and views as they were.
                Playlist newPlaylist = Audio177996_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshPlaylistView();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    // Saving after a load writes the file back with the modes just applied.
                    savePlaylist();
                    if (samePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }

                    // The controls repaint after the hand-off, so isPlayingThisPlaylist sees the
                    // service's final playlist.
                    updatePlaybackControls();

                    if (audioService != null && isPlayingThisPlaylist()) {

                        // As in onServiceConnected, blinking is restarted from the service state.
                        // A Paused broadcast that arrived while the old playlist was current was
                        // ignored by the receiver.
                        if (audioService.getState() == AudioService.PlaybackState.Paused) {
                            if (blinker != null) {
                                blinker.start();
                            }
                        }

                    }


                }

            } else if ("com.belnorex.bible.king.james.Audio177996.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {

                // A load that produced no playlist falls back to rebuilding it from the resource
                // arrays, and that request also asks the manager to save the result.
                expandPlaylist();

            } else if ("com.belnorex.bible.king.james.Audio177996.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {

                // Same adoption as PLAYLIST_LOADED, but without savePlaylist, since expandPlaylist
                // already asked the manager to save with SAVE_AFTER_EXPANDING.
                boolean samePlaylist = (audioService != null) ? ( (audioService.getPlaylist() == null) || audioService.getPlaylist().isSamePlaylist(playlist)) : false;
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist newPlaylist = Audio177996_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshPlaylistView();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    if (samePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }
                // Stopped even when getCurrentPlaylist returned null, so a finished expansion does
                // not leave the spinner running.
                stopRefreshSpinner();

            } else if ("com.belnorex.bible.king.james.Audio177996.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {

            } else if ("com.belnorex.bible.king.james.Audio177996.PlaylistManager.broadcast.ERROR".equals(action)) {

                String statusString = intent.getStringExtra("com.belnorex.bible.king.james.PlaylistManager.extra.STATUS");
                // A broadcast without STATUS is ignored.
                if (statusString != null) {
                    // valueOf throws IllegalArgumentException for a status name that is not a
                    // PlaylistStatus constant.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);
                    switch(status) {

                        case ERROR_EXPANDING: {
                            stopRefreshSpinner();
                            break;
                        }
                        default: {
                            break;
                        }
                    }
                }

            }

        }
    }

    ///////////////////////////////////////////////////////////////////////////////////////////////
    // CacheSyncTask Class
    ///////////////////////////////////////////////////////////////////////////////////////////////
    final class CacheSyncTask extends AsyncTask
    {
        /**
         * Set by cacheConnection before execute; the task reads playlist, audioService and
         * audioCacheService through it.
         */
        Audio177996 activity;

        @Override
        protected final void onCancelled()
        {
        }

        /**
         * Walks every playlist row on a worker thread and reconciles its cache entry with the
         * files on disk and with what the service plays. The returned Boolean tells onPostExecute
         * whether any entry changed, and only then is the list repainted.
         */
        @Override
        protected final Object doInBackground(Object[] params) {

            Playlist activityPlaylist = this.activity.playlist;
            AudioService audioService = this.activity.audioService;
            boolean changed = false;

            if ((activityPlaylist != null) && (activity.audioCacheService != null)) {
                AudioCacheService cacheService = this.activity.audioCacheService;

                // See which items in the list are available offline.
                boolean offlineEnabled = CacheSettings.isCacheEnabled();
                // Read once per pass, so a setting changed during a pass applies to the next one.
                boolean autoDownload = CacheSettings.isAutoDownloadEnabled();
                if (audioService != null) {
                    // Get status of current track and don't change it
                    AudioItem currentTrack;
                    boolean playingPlaylist = this.activity.playlist.isSamePlaylist(audioService.getPlaylist());
                    if (playingPlaylist) {
                        currentTrack = audioService.getCurrentItem();
                    } else {
                        // With another playlist playing, the empty item is compared instead, and
                        // every current-track check below also requires playingPlaylist.
                        currentTrack = AudioItem.empty();
                    }

                    int size = this.activity.playlist.size();

                    // isCancelled is checked before each row, so the cancel in onStop ends the
                    // pass between rows.
                    for (int position = 0; position < size; position++) {
                        if (this.isCancelled()) {
                            break;
                        }
                        AudioItem playlistTrack = this.activity.playlist.getItem(position);

                        // Check to see if selected item is available offline
                        if (playlistTrack != null) {
                            String uri = playlistTrack.uri;
                            // Is this track cached?
                            boolean isCurrentTrack = playlistTrack.isSameAs(currentTrack);
                            if (cacheService.isAvailable(uri)) {
                                CacheItem item = cacheService.getItem(uri);
                                // A cached entry whose file is gone, or any cached entry while
                                // offline caching is off, loses its cached flag.
                                if (item.cached) {
                                    // Verify that the file is still on disk
                                    boolean available = offlineEnabled && this.activity.cachedFileExists(item.fileName);
                                    if (!available) {
                                        cacheService.setItemFlag(uri, false);
                                        changed = true;
                                    }
                                }
                                else if (item.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean available = offlineEnabled && this.activity.cachedFileExists(item.fileName);
                                    // Cached item is available; set status
                                    if (available) {
                                        cacheService.setItemFlag(uri, true);
                                    }
                                    // Else remove the reference if the file does not exist
                                    else {
                                        cacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                        changed = true;
                                }

                                // With auto-download on, a queued row is downloaded only if it is
                                // downloadable and not a live stream.
                                CacheItem.CacheState state = item.state;
                                // Update the status of the item
                                if (autoDownload && (state == CacheItem.CacheState.QUEUED)) {
                                    if (playlistTrack.isDownloadable() && !playlistTrack.type.isLiveStream()) {
                                        cacheService.download(playlistTrack.uri);
                                    }
                                } else if (((state == CacheItem.CacheState.PLAYING)
                                        || (state == CacheItem.CacheState.STREAMING))
                                        && (!playingPlaylist || !isCurrentTrack)) {

                                    // Convert playing/streaming items to stopped, if current item has changed
                                    cacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            // Special state checking for items that are playing or being streamed
                            if (playingPlaylist && isCurrentTrack) {
                                // For the row the service plays from this playlist, the service
                                // state decides last: STREAMING or PLAYING while playing, PAUSED
                                // while paused. A stopped service leaves the entry as set above.
                                if (audioService.isPlaying()) {
                                    if (audioService.isStreaming()) {
                                        this.activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.STREAMING);
                                        changed = true;
                                    } else {
                                        this.activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.PLAYING);
                                        changed = true;
                                    }
                                } else if (audioService.isPaused()) {
                                    this.activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a service only the file checks run; no entry is moved into or out of
                    // a playing state.
                    int size = this.activity.playlist.size();

                    for (int position = 0; position < size; position++) {
                        if (isCancelled()) {
                            break;
                        }
                        AudioItem playlistTrack = this.activity.playlist.getItem(position);
                        if (playlistTrack != null) {
                            // Check to see if selected item is available offline
                            String uri = playlistTrack.uri;
                            if (cacheService.isAvailable(uri)) {
                                CacheItem item = cacheService.getItem(uri);
                                if (item.cached) {
                                    // Verify that the file is still on disk
                                    boolean available = offlineEnabled && this.activity.cachedFileExists(item.fileName);
                                    if (!available) {
                                        cacheService.setItemFlag(uri, false);
                                        changed = true;
                                    }
                                }
                                else if (item.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean available = offlineEnabled && this.activity.cachedFileExists(item.fileName);
                                    // Cached item is available; set status
                                    if (available) {
                                        cacheService.setItemFlag(uri, true);
                                    }
                                    // Else remove the reference if the file does not exist
                                    else {
                                        cacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                            }
                        }
                    }
                }
            } else if (this.activity.playlist != null) {
                AudioCacheService cacheService = this.activity.audioCacheService;
            }

            return changed;

        }

        @Override
        protected final void onPostExecute(Object result)
        {
            // If any items have a different status than they had before, repaint
            boolean changed = ((Boolean)result).booleanValue();
            if (!isCancelled() && changed && (this.activity.recyclerView != null)) {
                RecyclerView.Adapter adapter = this.activity.recyclerView.getAdapter();
                // Force the repaint
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    // Whether a cached file still exists on disk
    private boolean cachedFileExists(String fileName) {
        // Null or empty names count as missing. Otherwise the cache service maps the name to a
        // path, which is then checked on disk.
        return (audioCacheService != null) && (fileName != null) && (fileName.length() > 0)
                && new File(audioCacheService.getFilePath(fileName)).exists();
    }

    /**
     * Posted when an asset cannot be opened for dialog 3; shows dialog 2 with only the item's
     * title and description.
     */
    static final class TrackInfoErrorRunnable implements Runnable
    {

        final Audio177996 audio;
        final AudioItem item;

        TrackInfoErrorRunnable(final Audio177996 audio, final AudioItem item)
        {
            this.audio = audio;
            this.item = item;
        }

        /**
         * This gives the same display as a null-metadata callback. The difference is that the view is
         * prepared before the fields are filled, and the event is labelled as an error.
         */
        @Override
        public final void run()
        {
            audio.removeDialog(3);
            Audio177996.clearTrackInfo(audio);
            Audio177996.prepareTrackInfoView(audio);
            audio.trackTitle = this.item.title;
            audio.trackArtist = "";
            audio.trackAlbum = "";
            audio.trackYear = "";
            audio.trackShoutcast = "";
            audio.trackDescription = this.item.description;
            Audio177996.refreshTrackInfo(audio);
            audio.showingTrackInfo = true;
            audio.showDialog(2);
            Analytics.trackEvent("Audio", "Show Track Info", 
                    "Error (AssetFileDescriptor)");
        }

    }

    /**
     * Receives the result of AssetInfoTask or StreamInfoTask and moves it into the track fields
     * before showing dialog 2.
     */
    static final class TrackInfoMetadataCallback implements MetadataCallback {

        final Audio177996 audio;
        final AudioItem item;

        TrackInfoMetadataCallback(final Audio177996 audio, final AudioItem item) {
            this.audio = audio;
            this.item = item;
        }

        @Override
        public final void onMetadata(final TrackMetadata metadata) {
            // The progress dialog is removed first, then task and item are cleared, so a
            // recreation afterwards does not restart the fetch.
            audio.removeDialog(3);
            Audio177996.clearTrackInfo(audio);
            audio.trackTitle = item.title;
            // Null metadata still shows the dialog, with artist, album and year left blank.
            if (metadata != null) {
                audio.trackArtist = metadata.artist;
                audio.trackAlbum = metadata.album;
                audio.trackYear = metadata.year;
            } else {
                audio.trackArtist = "";
                audio.trackAlbum = "";
                audio.trackYear = "";
            }
            // These results carry no stream statistics, so trackShoutcast stays empty and that
            // section is hidden.
            audio.trackShoutcast = "";
            audio.trackDescription = item.description;
            Audio177996.refreshTrackInfo(audio);
            // The ready flag is set only after all fields are filled, and before the view is prepared
            // and the dialog shown.
            audio.showingTrackInfo = true;
            Audio177996.prepareTrackInfoView(audio);
            audio.showDialog(2);
            Analytics.trackEvent("Audio", "Show Track Info",
                    "MediaMetadata");
        }

    }

    /**
     * Receives a live stream's status-page answer from MetadataLoader; results go through the
     * static showTrackInfo so that empty answers are remembered.
     */
    static final class TrackInfoLoadCallback implements MetadataLoader.ResultListener {

        final Audio177996 audio;
        final AudioItem item;

        TrackInfoLoadCallback(final Audio177996 audio, final AudioItem item) {
            this.audio = audio;
            this.item = item;
        }

        @Override
        public final void onResult(final TrackMetadata2 metadata) {
            Audio177996.showTrackInfo(audio, item, metadata);
        }

        @Override
        public final void onError(final String error, final int requestId) {
            // Only request ids -3 and -1 store the error text. Other statuses are ignored.
            if ((requestId == -3) || (requestId == -1)) {
                audio.lastBadHtml = error;
            }
        }

    }

    /**
     * Posted when dialog 3 is prepared without an item.
     */
    static final class TrackInfoUnavailableRunnable implements Runnable
    {

        final Audio177996 audio;

        TrackInfoUnavailableRunnable(final Audio177996 audio)
        {
            this.audio = audio;
        }

        /**
         * Removes dialog 3 and shows a toast instead of the track info dialog.
         */
        @Override
        public final void run()
        {
            audio.removeDialog(3);
            Toast.makeText(audio, R.string.unable_to_get_track_info,
                Toast.LENGTH_LONG).show();
        }

    }
}
