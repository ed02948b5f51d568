/*
 * Shows one playlist in a RecyclerView, plays its tracks through a bound AudioService and manages
 * downloads through a bound AudioCacheService. Playlists come in three ways: built in memory from
 * resource arrays, or loaded, expanded and saved by the Audio177959_PlaylistManager service, which
 * reports back through local broadcasts handled by PlaylistManagerReceiver. Playback state flows
 * back the same way to AudioServiceReceiver, which drives the seek bar, title, play/pause buttons
 * and blinking time. onStart binds both services and registers the receivers, and onStop saves the
 * playlist, unbinds and unregisters, so every call that touches a service has to allow for a null
 * reference. Long-press actions per track cover ringtone, share, track info and cache operations,
 * with permission round trips carried across callbacks in the pendingPermissionType and
 * pendingTrackIndex fields.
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

/*
 * Activity to display a playlist and play audio files.
 */
@SuppressWarnings("deprecation")
public class Audio177959 extends AndromoActivity implements View.OnClickListener, AudioListAdapter.ItemClickListener,
            AudioListAdapter.ContextMenuListener
{
	//=== Class =======

    // Constants
    private static final int STORAGE_PERMISSIONS_FOR_RINGTONE = 1;
    /**
     * The STORAGE_PERMISSIONS_* values serve two purposes: they are the request codes passed to
     * requestPermissions, and they are the selector that requestStorageAndSetAs and
     * onRequestPermissionsResult translate into a RingtoneManager type. They are not
     * RingtoneManager constants themselves, so they must not be passed straight to setAsRingtone.
     */
    private static final int STORAGE_PERMISSIONS_FOR_NOTIFICATION = 2;
    private static final int STORAGE_PERMISSIONS_FOR_ALARM = 3;
    /**
     * Request code for the system write-settings screen opened by requestWriteSettingsPermission;
     * onActivityResult recognises the return from that screen by this value.
     */
    private static final int MODIFY_AUDIO_SETTINGS_RESULT = 50;

    // Context menu groups
    private static final int MENU_CANCEL = -1;
    /**
     * Each context menu item carries the action in its group id and the track index in its item
     * id; onContextItemSelected switches on the group. MENU_CANCEL is compared against the item
     * id, not the group. The menu built in onCreateItemContextMenu adds only the track info,
     * ringtone, notification, alarm and share groups.
     */
    private static final int GROUP_RINGTONE = 1;
    private static final int GROUP_NOTIFICATION = 2;
    private static final int GROUP_ALARM = 3;
    private static final int GROUP_SHARE = 4;
    private static final int GROUP_TRACK_INFO = 6;
    private static final int GROUP_CACHE_DOWNLOAD_AND_PLAY = 11;
    private static final int GROUP_CACHE_DOWNLOAD = 12;
    private static final int GROUP_CACHE_CANCEL = 13;
    private static final int GROUP_PLAY = 14;
    private static final int GROUP_CACHE_PLAY = 15;
    private static final int GROUP_PAUSE = 16;
    private static final int GROUP_STOP = 17;
    private static final int GROUP_RESET = 18;
    private static final int GROUP_CACHE_DELETE = 19;

    // Dialogs
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_GETTING_TRACK_INFO = 3;

    // Maximum age of a saved playlist, in milliseconds
    private static final long PLAYLIST_EXPIRY = 86400000L;

    //--- Accessors ---

    private static AndromoActivity.ActivityHelper accessChecker = new AndromoActivity.ActivityHelper();


    //--- Members ---

    // Configuration data
    private static boolean firstLaunch = true;
    /**
     * Background colour of the music controls bar. applyColors sets it only when it receives a
     * colour other than -1.
     */
    private int controlsColor;
    private String statusText;

    /**
     * accentColor is applied to the active controls and to the shuffle/repeat indicators while
     * they are on. inactiveColor is applied to those indicators while they are off.
     * applyThemeColors replaces both defaults.
     */
    private int accentColor = -536870913;
    private int inactiveColor = -536870913;

    /**
     * These flags decide which per-track menu entries are offered and whether
     * onContextItemSelected acts on them. The ringtone entry also requires hasPhone.
     */
    private boolean ringtoneEnabled = false;
    private boolean notificationEnabled = false;
    private boolean alarmEnabled = false;
    private boolean shareEnabled = true;
    private boolean showShareAction = true;

	//=== Instance =======

	//--- Members ---

    // Services
    private AudioService audioService;
    /**
     * serviceBinding becomes true when bindService is issued, and serviceConnected becomes true in
     * onServiceConnected. onStart binds only when both are false, and onStop unbinds when either
     * is true, so a bind that is still pending is also undone.
     */
    private boolean serviceConnected = false;
    private boolean serviceBinding = false;
    /**
     * cacheService stays assigned after disconnect or unbind; cacheBound is what onStart and
     * onStop consult to decide on binding.
     */
    private AudioCacheService cacheService;
    private boolean cacheBound;
    /**
     * Each receiver is non-null exactly while it is registered with the LocalBroadcastManager:
     * onStart creates and registers it, and onStop unregisters it and sets it back to null.
     */
    private AudioServiceReceiver audioReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private LocalBroadcastManager broadcastManager;
    /**
     * Created and executed each time the cache service connects, and cancelled in onStop so a sync
     * does not outlive the visible activity.
     */
    private CacheSyncTask cacheTask;
    /**
     * Created while the activity is constructed, so posted runnables run on the main thread. Track
     * info dialog work uses it to leave background callbacks and onPrepareDialog safely.
     */
    private final Handler handler = new Handler();

    // Getting Track Info
    private View trackInfoView;
    /**
     * The track info fields hold the text shown in the track info dialog. setTrackInfo fills them,
     * onSaveInstanceState writes them and onCreate reads them back, so an open dialog survives
     * recreation with the same text and scroll offset.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Non-null while a track info lookup is pending. It is saved as a Parcelable, so after
     * recreation onCreate knows a lookup was interrupted, and onPrepareDialog starts a new task
     * for it.
     */
    AudioItem gettingTrackInfoItem;
    /**
     * Holds whichever task is running the lookup (MetadataLoader, AssetInfoTask or
     * StreamInfoTask). The progress dialog's cancel listener and onDestroy cancel it.
     */
    TrackInfoTask trackInfoTask;

    // Uri of the last stream whose 7.html page could not be used
    volatile String lastBadHtml;

    // UI - Playlist
    private boolean playlistExpandable;
    /**
     * When set, refreshList or onServiceConnected plays track 0 as soon as both the list and the
     * service are available. onCreate clears it.
     */
    private boolean pendingAutoPlay;
    /**
     * Set in onRetainCustomNonConfigurationInstance and cleared in onPause.
     */
    private boolean retainingInstance;
    /**
     * Display rotation captured in onCreate; -1 until a display is found.
     */
    private int displayRotation = -1;
    /**
     * Track index from the launching intent's AutoPlayTrack extra, or -1 for none. Whichever of
     * refreshList or onServiceConnected first has both a playlist and a service consumes it and
     * resets it to -1.
     */
    private int autoPlayTrack = -1;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Null until onCreateOptionsMenu finds the refresh item, and null again when the menu has no
     * refresh action. startProgress checks it to decide whether to defer.
     */
    private MenuItem refreshMenuItem;
    /**
     * startProgressWhenReady records a progress request made before the menu existed, and
     * onCreateOptionsMenu honours it. needRefreshAction decides whether the refresh item is kept.
     * Both are saved across recreation.
     */
    private boolean startProgressWhenReady;
    private boolean needRefreshAction;

    /**
     * Row tap from AudioListAdapter. It plays the tapped track and logs a Play analytics event.
     */
    @Override
    public final void onItemClick(int index)
    {
        // Negative indexes are ignored.
        if (index < 0)
            return;

        playTrack(index);

        getAnalyticsEvent();
        getString(R.string.Audio177959_activity_title);

        // The same Audio/Play event is logged for the play button, the context-menu play entries
        // and download-and-play.
        Analytics.trackEvent("Audio", "Play", "Audio177959");
    }
    // Track Info
    boolean showingTrackInfo;

    // UI
    private Playlist playlist;  // User selected list for manual play, saved to disk
    /**
     * Cleared when the cache service disconnects.
     */
    private Playlist.PlaylistLoader cachedState;
    /**
     * These view references are looked up lazily and cached. onStop nulls trackTitleView and
     * seekBar, so the next use finds them again in the current layout.
     */
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * One Toast instance is reused by showToast, so a new confirmation replaces the text of one
     * still on screen instead of queueing another.
     */
    private Toast toast = null;

    // Handling context menu actions that require a runtime permission
    int lastPlayedIndex = -1;
    /**
     * These carry the requested action across the permission dialog, the system permission prompt
     * and the settings screen round trip. -1 means nothing is pending, and every outcome, whether
     * granted, denied or cancelled, resets them.
     */
    private int pendingPermissionType = -1;
    private int pendingTrackIndex = -1;

    // Action Menu
    private PlayerType playerMode = PlayerType.STREAM;

    /**
     * Called after the user has made a choice to allow or deny access for each permission group, or
     * the user has opted out of being asked about permissions in the future.
     *
     * @param requestCode Request code for the requested permission
     * @param permissions Permission granted or denied
     * @param grantResults PERMISSION_GRANTED or PERMISSION_DENIED depending on the user's choice
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults)
    {
        // requestCode is the STORAGE_PERMISSIONS_* value that was passed to requestPermissions,
        // and pendingTrackIndex supplies the track. An empty grantResults array, which comes from
        // an interrupted request, is treated as a denial.
        switch (requestCode)
        {
            case STORAGE_PERMISSIONS_FOR_RINGTONE:
                // Grant Permission to write to external storage
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                break;

            case STORAGE_PERMISSIONS_FOR_NOTIFICATION:
                // Grant Permission to write to external storage
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                break;

            case STORAGE_PERMISSIONS_FOR_ALARM:
                // Grant Permission to write to external storage
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                break;

            default:
                // Unknown request code
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

       // Cleared for every request code, including codes handed to super, so a later request never
       // reuses a stale index.
       pendingPermissionType = -1;
       pendingTrackIndex = -1;
    }

    /**
     * Request the file write storage permission required for setting a file as a ringtone, notification sound or alarm.
     * If an explanation should be shown, a confirmation dialog is displayed before the permission is requested.
     */
    private void requestStorageAndSetAs(int ringtoneType, final int trackIndex)
    {
        // Stored before any branch, because the dialog callbacks and onRequestPermissionsResult
        // read these fields rather than the parameters.
        pendingPermissionType = ringtoneType;
        pendingTrackIndex = trackIndex;

        // There are three outcomes: already granted, so act now; rationale needed, so confirm
        // first and then request; otherwise request directly and continue in
        // onRequestPermissionsResult.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
                PackageManager.PERMISSION_GRANTED)
        {
            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE))
            {
                // Show an explanation dialog for why this is needed
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface d, int which)
                    {
                        switch (which)
                        {
                            case DialogInterface.BUTTON_POSITIVE:
                                // The request code is pendingPermissionType, which holds the
                                // ringtoneType given to this method, so onRequestPermissionsResult
                                // can tell which sound type to set.
                                ActivityCompat.requestPermissions(Audio177959.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        pendingPermissionType);
                                break;

                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                // Cancel, or any other button, drops the pending action.
                                pendingPermissionType = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }

                }, new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        // Dismissing the dialog by back or by touching outside also drops the
                        // pending action.
                        pendingPermissionType = -1;
                        pendingTrackIndex = -1;
                    }
                });
            }
            else
            {
                // No explanation needed, request the permission.
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        ringtoneType);

                // The callback method gets the result of the request.
            }
        }
        else
        {
            // Permission already granted, perform the action
            switch (ringtoneType)
            {
                // Translates the STORAGE_PERMISSIONS_* selector into the RingtoneManager type that
                // setAsRingtone expects. An unknown selector does nothing.
                case STORAGE_PERMISSIONS_FOR_RINGTONE:
                    setAsRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;

                case STORAGE_PERMISSIONS_FOR_NOTIFICATION:
                    setAsRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;

                case STORAGE_PERMISSIONS_FOR_ALARM:
                    setAsRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;

                default:
                    break;
            }

            // Reset
            pendingPermissionType = -1;
            // Reset after acting directly, because no callback will follow.
            pendingTrackIndex = -1;
        }
    }

    /**
     * Confirms with the user, then opens the system screen that lets this package modify system
     * settings. The result comes back through onActivityResult. For example, choosing Ringtone on
     * track 4 without the setting goes requestWriteSettingsPermission(1, 4), then the settings
     * screen, then onActivityResult, then requestStorageAndSetAs(1, 4), then setAsRingtone(4,
     * TYPE_RINGTONE).
     */
    private void requestWriteSettingsPermission(int ringtoneType, final int trackIndex)
    {
        pendingPermissionType = ringtoneType;
        pendingTrackIndex = trackIndex;

        // Show an explanation dialog for why this is needed
        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface d, int which)
                    {
                        switch (which)
                        {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                // The package: URI opens the settings entry for this application
                                // specifically.
                                intent.setData(Uri.parse("package:com.belnorex.bible.king.james"));
                                startActivityForResult(intent, MODIFY_AUDIO_SETTINGS_RESULT);

                                break;

                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingPermissionType = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }

                }, new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        pendingPermissionType = -1;
                        pendingTrackIndex = -1;
                    }
                });
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // resultCode is not consulted; canWriteSettings rereads the actual system setting after
        // the user returns.
        if (requestCode == MODIFY_AUDIO_SETTINGS_RESULT)
        {
            // Both pending values must still be set, since the confirmation dialog's negative or
            // cancel path may already have cleared them.
            if (canWriteSettings())
            {
                // Setting was enabled, try again.
                if ((pendingPermissionType != -1) && (pendingTrackIndex != -1))
                    requestStorageAndSetAs(pendingPermissionType, pendingTrackIndex);
            }
            else
            {
                // Setting was not enabled, reset
                pendingPermissionType = -1;
                pendingTrackIndex = -1;
            }
        }

        // super is called for every request code, including this one.
        super.onActivityResult(requestCode, resultCode, data);
    }

    //--- Methods ---

    private void applyThemeColors(int mainColor)
    {
        // Theme colors
        if (mainColor == -1)
        {
            // A mainColor of -1 means the accent comes from the text colour of the toolbar theme
            // attribute. If that attribute does not resolve (id 0), accentColor keeps its previous
            // value.
            int theme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);

            if (theme != 0)
            {
                accentColor = ThemeUtils.getTextColor(ThemeUtils.wrapTheme(this, theme));
            }
        }
        else
        {
            accentColor = mainColor;
        }

        // Derive colors from the main theme color
        inactiveColor = accentColor;
        // The inactive colour starts as the accent. It becomes the theme's secondary text colour
        // derived from that accent only when the toolbar theme resolves.
        int theme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);

        if (theme != 0)
        {
            inactiveColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.wrapTheme(this, theme), accentColor);
        }

        // Apply color values
        ImageView playView = (ImageView)findViewById(R.id.play);
        // Each control is optional in the inflated layout, so a missing view is skipped rather
        // than failing.
        if (playView != null)
            playView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);

        ImageView pauseView = (ImageView)findViewById(R.id.pause);
        if (pauseView != null)
            pauseView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);

        TextView captionTextView = (TextView)findViewById(R.id.track_title);
        if (captionTextView != null)
            captionTextView.setTextColor(accentColor);

        captionTextView = (TextView)findViewById(R.id.time_current);
        if (captionTextView != null)
            captionTextView.setTextColor(accentColor);

        ImageView buttonView = (ImageView)findViewById(R.id.prev);
        if (buttonView != null)
            buttonView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);

        ImageView nextView = (ImageView)findViewById(R.id.next);
        if (nextView != null)
            nextView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);

        // Shuffle and repeat start in the inactive colour. updateShuffleIcon and updateRepeatIcon
        // switch them to the accent colour when the mode is on.
        ImageView shuffleView = (ImageView)findViewById(R.id.indicator_shuffle);
        if (shuffleView != null)
            shuffleView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);

        ImageView repeatView = (ImageView)findViewById(R.id.indicator_repeat);
        if (repeatView != null)
            repeatView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);

        captionTextView = (TextView)findViewById(R.id.time_total);
        if (captionTextView != null)
            captionTextView.setTextColor(accentColor);
    }

    /**
     * The accentColor parameter shadows the field and is passed to applyThemeColors, where -1
     * selects the theme colour. A color of -1 leaves the controls background unchanged.
     */
    @Override
    protected final void applyColors(int color, int accentColor)
    {
        if (color != -1)
        {
            controlsColor = color;

            // Apply color values
            LinearLayout mainLayout = (LinearLayout)findViewById(R.id.music_controls);

            if (mainLayout != null)
                mainLayout.setBackgroundColor(controlsColor);
        }

        applyThemeColors(accentColor);
    }

    /**
     * Builds the long-press menu for one row. Every item uses the row index as its item id and the
     * action as its group. The header falls back to a generic title when the item is null, and
     * track info is offered only for a non-null item.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int index)
    {
        if (playlist != null && playlist.isValidIndex(index))
        {
            AudioItem item = playlist.getItem(index);

            if (item != null)
            {
                menu.setHeaderTitle(item.title);
                menu.add(GROUP_TRACK_INFO, index, 0, R.string.audio_context_menu_track_info);
            }
            else
            {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // Ringtone is offered only on devices with telephony, matching the check setAsRingtone
            // makes again before acting.
            if (ringtoneEnabled && hasPhone())
                menu.add(GROUP_RINGTONE, index, 0, R.string.audio_context_menu_ringtone);

            if (notificationEnabled)
                menu.add(GROUP_NOTIFICATION, index, 0, R.string.audio_context_menu_notification_sound);

            if (alarmEnabled)
                menu.add(GROUP_ALARM, index, 0, R.string.audio_context_menu_alarm_sound);

            if (shareEnabled)
                menu.add(GROUP_SHARE, index, 0, R.string.audio_context_menu_share);
        }
    }

    @Override
    public final String[] getActivityClasses()
    {
        // Reads the list of activity class names from the activity_000_classes array resource.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected final String getActivityType()
    {
        return "Audio";
    }

    @Override
    protected final String getActivityTitle()
    {
        return getString(R.string.Audio177959_activity_title);
    }

    @Override
    protected final boolean checkAccess()
    {
        // Access is decided by the shared static helper with the key "none".
        return accessChecker.isEnabled(this, "none");
    }

    @Override
    protected final void setContentLayout()
    {
        setContentView(R.layout.audio_main);
    }

    @Override
    public final void refreshAds()
    {
        super.refreshAds();
        // The content ad is reloaded into contentAdLayout here as well as once in onCreate.
        AdManager.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    }

	//--- Menu Methods ---

	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
	}

    //--- Click Methods ---

    @Override
    public void onClick(View v)
    {
        // Dispatches by view id. A null view and unknown ids do nothing.
        if (v == null)
        {
            // Ignore
        }
        else if (v.getId() == R.id.play)
        {
            // Play needs a bound service; until onServiceConnected runs, the tap does nothing.
            if (audioService != null)
            {
                /*
                 * Always set the playlist so that when track changed notifications are received the service can
                 * check if it has playing the same playlist.
                 */
                audioService.setPlaylist(playlist);
                // startIndex is set to 0 on every hand-over of the playlist to the service, here
                // and in playTrack, syncServicePlaylist and the receivers.
                audioService.startIndex = 0;

                Intent serviceIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());

                // The service starts at the activity list's current index, or at 0 when there is
                // no list.
                serviceIntent.putExtra("com.belnorex.bible.king.james.extra.TRACK_INDEX", ((playlist != null)? playlist.getCurrentIndex() : 0));
                serviceIntent.putExtra("com.belnorex.bible.king.james.extra.PLAYER_TYPE", 0);
                startService(serviceIntent);

                //  Log for Analytics
                getAnalyticsEvent();
                getString(R.string.Audio177959_activity_title);

                Analytics.trackEvent("Audio", "Play", "Audio177959");
            }
        }
        else if (v.getId() == R.id.pause)
        {
            if (audioService != null)
            {
                Intent serviceIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                startService(serviceIntent);
            }
        }
        else if (v.getId() == R.id.stop)
        {
            if (audioService != null)
            {
                Intent serviceIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(serviceIntent);
            }
        }
        else if (v.getId() == R.id.prev)
        {
            // If the service is on this list, the service moves to the previous track. Otherwise
            // only the activity list's cursor moves and the rows are redrawn; no playback starts.
            if (isPlayingThisPlaylist())
            {
                Intent serviceIntent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                startService(serviceIntent);
            }
            else if (playlist != null)
            {
                playlist.previous();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();

                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
            else
            {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else if (v.getId() == R.id.next)
        {
            // Next follows the same rule as previous: the service moves if it is on this list,
            // otherwise only the local cursor advances, with MANUAL as the reason.
            if (isPlayingThisPlaylist())
            {
                Intent serviceIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                startService(serviceIntent);
            }
            else if (playlist != null)
            {
				// Move the view to the next track.
				playlist.next(Playlist.AdvanceReason.MANUAL);
				RecyclerView.Adapter adapter = recyclerView.getAdapter();

				if (adapter != null)
					adapter.notifyDataSetChanged();
            }
            else
            {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
         else if (v.getId() == R.id.indicator_shuffle)
        {
            // The shuffle button toggles between SEQUENTIAL and SHUFFLE and shows a confirmation
            // toast.
            if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            else
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
        }
        else if (v.getId() == R.id.indicator_repeat)
        {
            // The repeat button cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, toasting each
            // new state.
            switch (getRepeatMode())
            {
                case OFF:
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                    break;

                case ONE_TRACK:
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                    break;

                case ALL_TRACKS:
                    setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                    break;
            }
        }
    }

    /**
     * The item id is the track index set in onCreateItemContextMenu. The method returns true once
     * a known group is handled and defers to super for other groups or for MENU_CANCEL.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        // -1 signals user cancelled
        int index = item.getItemId();

        // MENU_CANCEL means the user backed out, so nothing is acted on.
        if (index != MENU_CANCEL)
        {
            switch (item.getGroupId())
            {
                // Ringtone, notification and alarm follow the same two-step gate: first the system
                // write-settings permission (API 23 and later), then the storage permission,
                // before SetRingtoneService is started.
                case GROUP_RINGTONE:
                    if (ringtoneEnabled)
                    {
                        // Set Ringtone
                        if (canWriteSettings())
                        {
                            requestStorageAndSetAs(STORAGE_PERMISSIONS_FOR_RINGTONE, index);
                        }
                        else
                        {
                            requestWriteSettingsPermission(STORAGE_PERMISSIONS_FOR_RINGTONE, index);
                        }
                    }

                    break;

                case GROUP_NOTIFICATION:
                    if (notificationEnabled)
                    {
                        if (canWriteSettings())
                        {
                            requestStorageAndSetAs(STORAGE_PERMISSIONS_FOR_NOTIFICATION, index);
                        }
                        else
                        {
                            requestWriteSettingsPermission(STORAGE_PERMISSIONS_FOR_NOTIFICATION, index);
                        }
                    }

                    break;

                case GROUP_ALARM:
                    if (alarmEnabled)
                    {
                        if (canWriteSettings())
                        {
                            requestStorageAndSetAs(STORAGE_PERMISSIONS_FOR_ALARM, index);
                        }
                        else
                        {
                            requestWriteSettingsPermission(STORAGE_PERMISSIONS_FOR_ALARM, index);
                        }
                    }

                    break;

                // Sharing a row sends plain text through ACTION_SEND. A missing playlist or item
                // shows a toast and sends nothing.
                case GROUP_SHARE:
                    if (shareEnabled)
                    {
                        // Share the selected track
                        Intent intent = null;

                        if (playlist != null)
                        {
                            AudioItem currentTrack = playlist.getItem(index);

                            if (currentTrack != null)
                            {
                                String artist = buildTrackLabel(currentTrack);
                                String message;

                                if (artist.length() == 0)
                                {
                                    String AdText = AdGate.getTitle(this, lastPlayedIndex);
                                    message = getString(R.string.listening_to, AdText);
                                }
                                else
                                {
                                    message = artist;
                                }

                                // text/plain with EXTRA_TEXT lets the chooser offer any app that
                                // accepts plain text.
                                intent = new Intent(android.content.Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(android.content.Intent.EXTRA_TEXT, message);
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

                        if (intent != null)
                            startActivity(intent);
                    }

                    break;

            // Showing track info takes two steps: the item is recorded and the progress dialog is
            // shown, and onPrepareDialog for that dialog starts the actual lookup.
            case GROUP_TRACK_INFO:
                if (playlist != null)
                {
                    AudioItem trackInfo = playlist.getItem(index);

                    if (trackInfo != null)
                    {
                        // Must be set before showDialog, because onPrepareDialog reads it
                        // synchronously to pick the task.
                        gettingTrackInfoItem = trackInfo;
                        showDialog(DIALOG_GETTING_TRACK_INFO);
                    }
                }

                break;

            // Download and play: a PLAY intent for AudioService is wrapped in a PendingIntent and
            // handed to the cache service, which fires it once the file is downloaded. The intent
            // carries the track index, playlist id, manager prefix, title and a PendingIntent that
            // sends a load request for the saved playlist file.
            case GROUP_CACHE_DOWNLOAD_AND_PLAY:
                if (playlist != null)
                {
                    AudioItem cacheItem = playlist.getItem(index);

                    // Only downloadable items that are not live streams can be cached.
                    if ((cacheItem != null) && (cacheItem.isDownloadable()) && (!cacheItem.type.isLiveStream()))
                    {
                        Intent serviceIntent;

                        // Create the intent that starts playback when the file is downloaded
                        int serviceIntentId = IdGenerator.next();

                        // The playlist is captured in a local so that the id placed in the intent
                        // matches the list the index refers to.
                        Playlist currentPlaylist = playlist;
                        String titleString = cacheItem.title;

                        // PendingIntent matching ignores extras, so each PendingIntent gets a
                        // fresh IdGenerator request code. With flags 0, reusing a code could
                        // return an existing PendingIntent still holding old extras.
                        serviceIntent = new Intent("com.belnorex.bible.king.james.audio.action.PLAY", null, this, AudioService.class);
                        serviceIntent.putExtra("com.belnorex.bible.king.james.extra.TRACK_INDEX", index);
                        serviceIntent.putExtra("com.belnorex.bible.king.james.extra.PLAYER_TYPE", 0);

                        if (currentPlaylist != null)
                            serviceIntent.putExtra("com.belnorex.bible.king.james.extra.PLAYLIST_ID", currentPlaylist.id);

                        // The manager prefix and the load intent travel with the PLAY intent, so
                        // the service receives what it needs about the playlist together with the
                        // start request.
                        serviceIntent.putExtra("com.belnorex.bible.king.james.extra.PLAYLIST_MANAGER_PREFIX", Audio177959_PlaylistManager.getActionPrefix());

                        if ((titleString != null) && (!titleString.isEmpty()))
                            serviceIntent.putExtra("com.belnorex.bible.king.james.extra.TITLE", titleString);

                        // Intent to reload the playlist
                        Intent playlistLoadIntent = Audio177959_PlaylistManager.createLoadIntent(this, "Audio177959_playlist.json");

                        serviceIntent.putExtra("com.belnorex.bible.king.james.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, IdGenerator.next(), playlistLoadIntent, 0));

                        // Download the item and start playback when finished
                        PendingIntent startPlayIntent = PendingIntent.getService(this,
                                serviceIntentId, serviceIntent, 0);

                        // getService can return null, in which case the user is told the audio
                        // service could not start.
                        if (startPlayIntent != null)
                        {
                            // When the cache service is bound it is called directly. Otherwise an
                            // explicit DOWNLOAD intent with the source uri and autoplay extras
                            // starts it.
                            if (cacheService != null)
                            {
                                cacheService.startDownload(cacheItem.uri, false, true, startPlayIntent);
                            }
                            else
                            {
                                serviceIntent = new Intent("com.belnorex.bible.king.james.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                serviceIntent.putExtra("com.belnorex.bible.king.james.extra.FROM_URI", cacheItem.uri);
                                serviceIntent.putExtra("com.belnorex.bible.king.james.extra.AUTOPLAY", true);
                                serviceIntent.putExtra("com.belnorex.bible.king.james.extra.AUTOPLAY_INTENT", startPlayIntent);
                                startService(serviceIntent);
                            }

                            getAnalyticsEvent();
                            getString(R.string.Audio177959_activity_title);

                            Analytics.trackEvent("Audio", "Play", "Audio177959");
                        }
                        else
                        {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }

                break;

            // Both play groups start the track at this index through playTrack.
            case GROUP_PLAY:
            case GROUP_CACHE_PLAY:
                playTrack(index);

                getAnalyticsEvent();
                getString(R.string.Audio177959_activity_title);

                Analytics.trackEvent("Audio", "Play", "Audio177959");

                break;

            // Pause, stop and reset act only when the service is on this list and this row is its
            // current track. Pause and stop also reset startIndex and turn auto-resume off.
            case GROUP_PAUSE:
                if ((audioService != null) && (playlist != null) && (playlist.isSamePlaylist(audioService.getPlaylist())) &&
                        (playlist.isCurrentIndex(index)))
                {
                    // Make sure the track plays from the beginning
                    audioService.startIndex = 0;
                    audioService.setAutoResume(false);

                    // Pause the service
                    Intent serviceIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(serviceIntent);
                }

                break;

            case GROUP_STOP:
                if ((audioService != null) && (playlist != null) && (playlist.isSamePlaylist(audioService.getPlaylist())) &&
                        (playlist.isCurrentIndex(index)))
                {
                    // Make sure the track plays from the beginning
                    audioService.startIndex = 0;
                    audioService.setAutoResume(false);

                    // Stop the service
                    Intent serviceIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(serviceIntent);
                }

                break;

            // Reset rewinds the service when this row is the service's current track, and zeroes
            // the cached size of the row's uri when the cache service is bound. The rows are
            // redrawn only if one of those happened.
            case GROUP_RESET:
                boolean positionChanged = false;

                // Reset needs a service and a list, even for the cache-only path.
                if ((audioService != null) && (playlist != null))
                {
                    if ((playlist.isSamePlaylist(audioService.getPlaylist())) && (playlist.isCurrentIndex(index)))
                    {
                        // Make sure the track plays from the beginning
                        audioService.startIndex = 0;
                        audioService.setAutoResume(false);
                        audioService.seekTo(0);

                        if (cacheService != null)
                            cacheService.setItemSize(playlist.getUri(index), 0);

                        positionChanged = true;
                    }
                    else if (cacheService != null)
                    {
                        cacheService.setItemSize(playlist.getUri(index), 0);
                        positionChanged = true;
                    }

                    if (positionChanged)
                    {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();

                        if (adapter != null)
                            adapter.notifyDataSetChanged();
                    }
                }

                break;

            // Download only: the same downloadable, non-live rule as download-and-play, with
            // AUTOPLAY false when the service has to be started by intent.
            case GROUP_CACHE_DOWNLOAD:
                if (playlist != null)
                {
                    AudioItem downloadItem = playlist.getItem(index);

                    if ((downloadItem != null) && (downloadItem.isDownloadable()) && (!downloadItem.type.isLiveStream()))
                    {
                        if (cacheService != null)
                        {
                            cacheService.download(downloadItem.uri);
                        }
                        else
                        {
                            Intent serviceIntent = new Intent("com.belnorex.bible.king.james.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
                            serviceIntent.putExtra("com.belnorex.bible.king.james.extra.FROM_URI", downloadItem.uri);
                            serviceIntent.putExtra("com.belnorex.bible.king.james.extra.AUTOPLAY", false);
                            startService(serviceIntent);
                        }
                    }

                }

                break;

            // Deleting a cached file works for any item, through the bound service or by a DELETE
            // intent to AudioCacheService.
            case GROUP_CACHE_DELETE:
                if (playlist != null)
                {
                    AudioItem deleteItem = playlist.getItem(index);

                    if (deleteItem != null)
                    {
                        if (cacheService != null)
                        {
                            cacheService.deleteItem(deleteItem.uri);
                        }
                        else
                        {
                            Intent serviceIntent = new Intent("com.belnorex.bible.king.james.AudioCache.action.DELETE",
                                    null, getApplicationContext(), AudioCacheService.class);
                            serviceIntent.putExtra("com.belnorex.bible.king.james.extra.FROM_URI", deleteItem.uri);
                            startService(serviceIntent);
                        }
                    }
                }

                break;

            // Cancel needs the bound cache service. There is no intent fallback, so it does
            // nothing before the cache service connects.
            case GROUP_CACHE_CANCEL:
                if ((playlist != null) && (cacheService != null))
                {
                    // Cancel an active download
                    AudioItem cancelItem = playlist.getItem(index);

                    if (cancelItem != null)
                        cacheService.cancelDownload(cancelItem.uri);
                }
                break;

            // Unknown groups go to super, and its result is returned instead of true.
            default:
                return super.onContextItemSelected(item);
            }

            return true;
        }

        return super.onContextItemSelected(item);
    }

    /**
     * Sets up in a fixed order: inflate the controls stub and wire its buttons, configure the
     * RecyclerView, restore saved state, read launch extras once, then choose how the playlist is
     * obtained. The layout must exist before findViewById calls, and restored flags must be read
     * before the playlist decision uses showingTrackInfo and playlistExpandable.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // The broadcast manager must exist before onStart registers receivers with it.
        broadcastManager = LocalBroadcastManager.getInstance(this);

        setActivityTitle(R.string.Audio177959_activity_title);

        // Inflate the music controls
        ViewStub controlsArea = (ViewStub)findViewById(R.id.music_controls);

        if (controlsArea != null)
        {
            // With the inflated id set to NO_ID, the inflated root keeps the id from its own
            // layout instead of taking the stub's id.
            controlsArea.setLayoutResource(R.layout.music_controls);
            controlsArea.setInflatedId(View.NO_ID);
            View controls = controlsArea.inflate();

            // If inflation yields nothing, the stub is hidden so no empty space is left.
            if (controls == null)
                controlsArea.setVisibility(View.GONE);
        }

        // Buttons are looked up only if not already cached, then all six controls route taps to
        // onClick.
        if (playButton == null)
            playButton = (ImageButton)findViewById(R.id.play);

        if (playButton != null)
            playButton.setOnClickListener(this);

        if (pauseButton == null)
            pauseButton = (ImageButton)findViewById(R.id.pause);

        if (pauseButton != null)
            pauseButton.setOnClickListener(this);

        ImageButton prevButton = (ImageButton)findViewById(R.id.prev);

        if (prevButton != null)
            prevButton.setOnClickListener(this);

        ImageButton nextButton = (ImageButton)findViewById(R.id.next);

        if (nextButton != null)
            nextButton.setOnClickListener(this);

        ImageButton shuffleButton = (ImageButton)findViewById(R.id.indicator_shuffle);

        if (shuffleButton != null)
            shuffleButton.setOnClickListener(this);

        ImageButton repeatButton = (ImageButton)findViewById(R.id.indicator_repeat);

        if (repeatButton != null)
            repeatButton.setOnClickListener(this);

        // Get this Activity's track list
        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        // Fixed size tells RecyclerView that adapter changes do not resize the list view itself,
        // which skips layout passes on notifyDataSetChanged.
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Restore saved data if the Activity was recreated
        boolean waitingForTrackInfo = false;

        // Restores what onSaveInstanceState wrote. The key strings must match exactly on both
        // sides.
        if (savedInstanceState != null)
        {
            // Restore UI and task state if the Activity was destroyed and recreated
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");

            /*
             * Track for which show track info is waiting to finish.  If getting track info, need to create a new
             * task and show the progress dialog.
             */
            gettingTrackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");

            // A saved item means a lookup was in flight; waitingForTrackInfo then changes the
            // playlist load below.
            if (gettingTrackInfoItem != null)
                waitingForTrackInfo = true;

            // Track Info
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            // Action Bar
            statusText = savedInstanceState.getString("StatusText");

            // The saved title text is shown again right away, before any service connects.
            if (statusText != null)
                setTrackTitle(statusText);

            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        // Check for playback related information in the intent
        Intent intent = getIntent();

        // Launch extras are read only on a fresh start, so recreation does not trigger the
        // auto-play a second time.
        if (intent != null && savedInstanceState == null)
        {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        // Reset fields on pause or stop
        pendingAutoPlay = false;

        // If the manager is not already loading or expanding, a list is obtained now. An
        // expandable list is loaded from the saved file; a fixed list is built in memory from the
        // track resource arrays and displayed immediately.
        if (!Audio177959_PlaylistManager.isLoadingOrExpanding(this))
        {
            // Always want to show a list, load or expand, and only load device files if there are any in the config
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio177959_track_types, R.array.Audio177959_track_files);

            if (playlistExpandable)
            {
				needRefreshAction = true;
				// The maximum age is PLAYLIST_EXPIRY (86,400,000 ms, which is 24 hours), but 0
				// while the track info dialog is showing or its lookup is pending after
				// recreation.
				loadPlaylist((((!showingTrackInfo) && (!waitingForTrackInfo))? PLAYLIST_EXPIRY : 0));
            }
            else
            {
                // The in-memory list uses the same id, modes and owner class as expandPlaylist, so
                // list comparisons treat both kinds of build alike.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.id =  "Audio177959/playlist_95";
                expander = expander.addTracks(this, R.array.Audio177959_track_files,
                        R.array.Audio177959_track_titles, R.array.Audio177959_track_descriptions, R.array.Audio177959_track_types);
                expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
                expander.shuffleMode = getShuffleMode();
                expander.repeatMode = getRepeatMode();
                // The owner class name is recorded on the playlist together with its modes.
                expander.ownerClass = getClass().getName();

                // Built synchronously; refreshList then attaches the adapter and handles any
                // auto-play.
                playlist = expander.build();
                refreshList();
            }
        }
        else
        {
            // A refresh action is being processed, display the progress indicator
            if (savedInstanceState == null)
            {
                // Only a fresh start recomputes these values; after recreation the restored values
                // stand.
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio177959_track_types,
                        R.array.Audio177959_track_files);
                needRefreshAction = playlistExpandable;
            }

            // Only an expansion in progress turns on the refresh spinner; a load in progress does
            // not.
            if (Audio177959_PlaylistManager.isExpanding(this))
                startProgress();
        }

        // Controlling system audio volume
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));

        // Remember the display rotation
        Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();

        // getDefaultDisplay may return null, in which case displayRotation stays -1.
        if (display != null)
            displayRotation = display.getRotation();

        // -1 applies the theme-derived colours before any custom colours arrive through
        // applyColors.
        applyThemeColors(-1);
	}

    /**
     * Managed dialogs are created once per id and cached until removeDialog. Content is filled in
     * onPrepareDialog each time the dialog is shown, which is why showTrackInfo removes the track
     * info dialog first to get a fresh view.
     */
    @Override
    protected Dialog onCreateDialog(int id)
    {
        Dialog dialog;

        switch (id)
        {
            case DIALOG_TRACK_INFO:
                // Track Info dialog, populated during onPrepareDialog
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);

                // OK and cancel both clear showingTrackInfo, so a later recreation does not reopen
                // the dialog.
                dialog = new android.support.v7.app.AlertDialog.Builder(this)
                    .setTitle(R.string.track_info_dialog_title)
                    .setView(trackInfoView)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                    {
                        public void onClick(DialogInterface dialog, int which)
                        {
                            showingTrackInfo = false;
                        }

                    })
                    .setOnCancelListener(new DialogInterface.OnCancelListener()
                    {
                        @Override
                        public void onCancel(DialogInterface dialog)
                        {
                            showingTrackInfo = false;
                        }

                    })
                    .create();

                break;

            case DIALOG_GETTING_TRACK_INFO:
                // Track Info Getting Data dialog
                ProgressDialog progress = new ProgressDialog(this);
                dialog = progress;
                progress.setMessage(getString(R.string.getting_track_info));
                progress.setIndeterminate(true);
                // Cancelling the progress dialog cancels the running lookup and removes the
                // dialog, so the next request builds a new one. Nothing happens if no task is
                // held.
                progress.setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        // User canceled the dialog
                        if (trackInfoTask != null)
                        {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            gettingTrackInfoItem = null;

                            removeDialog(DIALOG_GETTING_TRACK_INFO);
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
     * Share is forced onto the action bar when enabled and removed otherwise. The refresh item is
     * kept only when needRefreshAction is set, and a progress request deferred by startProgress
     * runs now that refreshMenuItem exists.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        // showShareAction starts true and is not changed anywhere else in this class.
        if (showShareAction)
        {
            // Find the menu item that represents the share action
            MenuItem shareItem = menu.findItem(R.id.share);

             if (shareItem != null)
             {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                if (shareItem != null)
                {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else
        {
            menu.removeItem(R.id.share);
        }

        // refreshMenuItem is assigned before startProgress, which needs it to expand the action
        // view.
        if (needRefreshAction)
        {
            refreshMenuItem = menu.findItem(R.id.refresh);

            if (startProgressWhenReady)
                startProgress();
        }
        else
        {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.createOptionsMenu(inflater, menu);
    }

    /**
     * The lookup task is cancelled here because it may call back into the activity. audioService
     * is dropped only here, because onStop unbinds but keeps the reference.
     */
    @Override
    public void onDestroy()
    {
        // Stop any background tasks
        if (trackInfoTask != null)
        {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }

        gettingTrackInfoItem = null;
        // After this, every service-dependent path sees null and does nothing.
        audioService = null;

        super.onDestroy();
    }

    /**
     * Handled items return true unless needToCallSuper is set. Shuffle choices are also passed to
     * super, and repeat choices reach super only when there is no playlist.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean needToCallSuper = false;
        boolean result = true;

        switch (item.getItemId())
        {
            // Shuffle changes apply to the activity list and the service list, and are stored as a
            // preference.
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                needToCallSuper = true;
                break;

            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                needToCallSuper = true;
                break;

            case R.id.repeat_mode_off:
                // Without a playlist, repeat choices are left entirely to super.
                if (playlist != null)
                {
                    // Turn repeat off
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                }
                else
                {
                    needToCallSuper = true;
                }

                break;

            case R.id.repeat_mode_all:
                if (playlist != null)
                {
                    // Turn on repeat all mode
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                }
                else
                {
                    needToCallSuper = true;
                }

                break;

            case R.id.repeat_mode_single:
                if (playlist != null)
                {
                    // Turn on repeat for the current track
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                }
                else
                {
                    needToCallSuper = true;
                }

                break;

            // The scroll state is saved before expanding, so restoreScrollPosition returns to the
            // same row when the expanded list arrives. expandPlaylist also starts the spinner.
            case R.id.refresh:
                // Refresh the playlist
                saveListState();
                expandPlaylist();

                getAnalyticsEvent();
                getString(R.string.Audio177959_activity_title);

                Analytics.trackEvent("Audio", "Refresh", "Audio177959");
                Analytics.logEvent("Audio", "Refresh", null);
                break;

            // The shared text is chosen in order: the service's now-playing text plus a remote
            // uri; otherwise a label for the activity list's current item; otherwise a fallback
            // title.
            case R.id.share:
                // Share the currently playing track
                String message = "";

                // The service path applies whenever the service has any track, even one from
                // another list.
                if ((audioService != null) && (audioService.hasTrack()))
                {
                    String statusText = audioService.getNowPlayingText();

                    // First, look for just the currently playing track
                    if ((statusText != null) && (statusText.length() > 0) &&
                            (!statusText.equals(getString(R.string.no_track))))
                    {
                        // The no-track placeholder is never shared as if it were a title.
                        message = getString(R.string.listening_to, statusText);
                    }

                    // Add the music file URI
                    AudioItem currentTrack = audioService.getCurrentItem();

                    // Only remote items add their uri. For example, "Listening to X" becomes
                    // "Listening to X " followed by the uri.
                    if ((currentTrack != null) && (currentTrack.isRemote()))
                    {
                        if (message.length() > 0)
                            message = message + " ";

                        message = message + currentTrack.uri;
                    }
                }
                else if ((playlist != null) && (playlist.getCurrentIndex() != -1))
                {
                    // A current index of -1 skips this branch, so message stays empty and the
                    // fallback below is used.
                    AudioItem currentTrack = playlist.getCurrentItem();
                    message = buildTrackLabel(currentTrack);
                }

                // Create the message if there isn't already something to share
                if (message.length() == 0)
                {
                    String AdText = AdGate.getTitle(this, lastPlayedIndex);
                    message = getString(R.string.listening_to, AdText);
                }

                // Unlike the per-row share, this always sends, because message is non-empty by
                // this point.
                Intent intent = new Intent(android.content.Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(android.content.Intent.EXTRA_TEXT, message);
                startActivity(intent);
                break;

            // Going to the current track only shows a toast.
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();

                break;

            case R.id.stop:
                // Stop Button
                if (audioService != null)
                {
                    Intent serviceIntent = new Intent(audioService.getStopAction(), null, this,
                            audioService.getClass());
                    startService(serviceIntent);
                }

                break;

            default:
                needToCallSuper = true;
                break;
        }

        if (!needToCallSuper)
            return result;

        return super.onOptionsItemSelected(item);
    }

    /**
     * The scroll position, player state and current track are saved on every pause, so they are
     * written even if onStop never runs.
     */
    @Override
    public void onPause()
    {
        super.onPause();
        // super runs first, then the list state is saved.
        saveListState();
        retainingInstance = false;
    }

    /**
     * For the track info dialog, fills each field from the trackInfo* strings, hiding the heading,
     * divider and text of any empty field. For the progress dialog, starts the lookup that matches
     * the item type.
     */
    @Override
    protected void onPrepareDialog(int dialogId, Dialog dialog)
    {
        super.onPrepareDialog(dialogId, dialog);

        switch (dialogId)
        {
            case DIALOG_TRACK_INFO:
                // Skipped unless showingTrackInfo is set and the dialog view has been inflated.
                if ((showingTrackInfo) && (trackInfoView != null))
                {
                    // Track Name Title
                    TextView valueText = (TextView)trackInfoView.findViewById(R.id.title_text);

                    if (valueText != null)
                    {
                        // An empty or null title shows the no-title placeholder rather than a
                        // blank line.
                        valueText.setText(((trackInfoTitle != null) && (trackInfoTitle.length() > 0)? trackInfoTitle :
                                getString(R.string.track_has_no_title)));
                    }

                    // Artist Value
                    final View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                    final View artistLine = trackInfoView.findViewById(R.id.artist_line);
                    final TextView artistText = (TextView)trackInfoView.findViewById(R.id.artist_text);

                    // Artist, album, year, shoutcast and description all follow this pattern: the
                    // text plus VISIBLE when non-empty, and GONE on all three views when empty, so
                    // the layout collapses.
                    if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0))
                    {
                        if (artistHeading != null)
                            artistHeading.setVisibility(View.VISIBLE);

                        if (artistLine != null)
                            artistLine.setVisibility(View.VISIBLE);

                        if (artistText != null)
                        {
                            artistText.setText(trackInfoArtist);
                            artistText.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (artistHeading != null)
                            artistHeading.setVisibility(View.GONE);

                        if (artistLine != null)
                            artistLine.setVisibility(View.GONE);

                        if (artistText != null)
                            artistText.setVisibility(View.GONE);
                    }

                    // Album Value
                    final View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                    final View albumLine = trackInfoView.findViewById(R.id.album_line);
                    final TextView albumText = (TextView)trackInfoView.findViewById(R.id.album_text);

                    if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0))
                    {
                        if (albumHeading != null)
                            albumHeading.setVisibility(View.VISIBLE);

                        if (albumLine != null)
                            albumLine.setVisibility(View.VISIBLE);

                        if (albumText != null)
                        {
                            albumText.setText(trackInfoAlbum);
                            albumText.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (albumHeading != null)
                            albumHeading.setVisibility(View.GONE);

                        if (albumLine != null)
                            albumLine.setVisibility(View.GONE);

                        if (albumText != null)
                            albumText.setVisibility(View.GONE);
                    }

                    // Year Value
                    final View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                    final View yearLine = trackInfoView.findViewById(R.id.year_line);
                    final TextView yearText = (TextView)trackInfoView.findViewById(R.id.year_text);

                    if ((trackInfoYear != null) && (trackInfoYear.length() > 0))
                    {
                        if (yearHeading != null)
                            yearHeading.setVisibility(View.VISIBLE);

                        if (yearLine != null)
                            yearLine.setVisibility(View.VISIBLE);

                        if (yearText != null)
                        {
                            yearText.setText(trackInfoYear);
                            yearText.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (yearHeading != null)
                            yearHeading.setVisibility(View.GONE);

                        if (yearLine != null)
                            yearLine.setVisibility(View.GONE);

                        if (yearText != null)
                            yearText.setVisibility(View.GONE);
                    }

                    // Shoutcast Value
                    final View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    final View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                    final TextView shoutcastText = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);

                    if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0))
                    {
                        if (shoutcastHeading != null)
                            shoutcastHeading.setVisibility(View.VISIBLE);

                        if (shoutcastLine != null)
                            shoutcastLine.setVisibility(View.VISIBLE);

                        if (shoutcastText != null)
                        {
                            shoutcastText.setText(trackInfoShoutcast);
                            shoutcastText.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (shoutcastHeading != null)
                            shoutcastHeading.setVisibility(View.GONE);

                        if (shoutcastLine != null)
                            shoutcastLine.setVisibility(View.GONE);

                        if (shoutcastText != null)
                            shoutcastText.setVisibility(View.GONE);
                    }

                    // Description Value
                    final View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                    final View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                    final TextView descriptionText = (TextView)trackInfoView.findViewById(R.id.description_text);

                    if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0))
                    {
                        if (descriptionHeading != null)
                            descriptionHeading.setVisibility(View.VISIBLE);

                        if (descriptionLine != null)
                            descriptionLine.setVisibility(View.VISIBLE);

                        if (descriptionText != null)
                        {
                            descriptionText.setText(trackInfoDescription);
                            descriptionText.setVisibility(View.VISIBLE);

                            final ScrollView scrollView =
                                    (ScrollView)trackInfoView.findViewById(R.id.scrollview);

                            // The scroll is posted because scrollTo before layout has no effect on
                            // text that is not yet measured. trackInfoScrollY is read when the
                            // runnable runs.
                            if (scrollView != null)
                            {
                                // Wait until the text has been laid out so the Scroll to command has an effect
                                scrollView.post(new Runnable()
                                {
                                    public void run()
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
                            descriptionHeading.setVisibility(View.GONE);

                        if (descriptionLine != null)
                            descriptionLine.setVisibility(View.GONE);

                        if (descriptionText != null)
                            descriptionText.setVisibility(View.GONE);
                    }
                }

                break;

            // Picks the lookup task by item type: a live stream uses MetadataLoader on the uri, an
            // asset uses AssetInfoTask on a file descriptor, and anything else uses StreamInfoTask
            // on the uri. Each result returns through a listener built with this activity and the
            // item.
            case DIALOG_GETTING_TRACK_INFO:
                // There may not be an audioItem if this is a restart
                final AudioItem audioItem = gettingTrackInfoItem;

                if (audioItem != null)
                {
                    // Live streams go through the metadata loader; other items are read from their
                    // own file or stream.
                    if (audioItem.type.isLiveStream())
                    {
                        // A stream whose uri equals lastBadHtml skips the network and shows empty
                        // metadata immediately.
                        if (hasNewHtml(audioItem.uri))
                        {
                            gettingTrackInfoItem = audioItem;

                            // The running loader is kept in trackInfoTask, so cancelling the
                            // dialog or onDestroy can stop it.
                            MetadataLoader.ResultListener listener = new Audio177959$16(this, audioItem);

                            MetadataLoader streamTask = new MetadataLoader(listener);
                            trackInfoTask = streamTask;

                            String urlString = audioItem.uri;
                            streamTask.execute(new String[]{urlString});
                        }
                        else
                        {
                            // This stream was already found to have no usable metadata page
                            showTrackInfo(audioItem, TrackMetadata2.empty());
                        }
                    }
                    else
                    {
                        // Just need to get metadata from the requested file
                        gettingTrackInfoItem = audioItem;

                        MetadataCallback listener = new Audio177959$17(this, audioItem);

                        // Assets are opened synchronously here; only the metadata read runs in the
                        // task.
                        if (audioItem.isAsset())
                        {
                            AssetInfoTask assetTask = new AssetInfoTask(listener);
                            trackInfoTask = assetTask;

                            try
                            {
                                String fileName = audioItem.uri;
                                AssetFileDescriptor fd;

                                // A null or empty folder means the uri is the asset name itself.
                                // Otherwise it is relative to the folder, so folder "audio" and
                                // uri "a.mp3" open "audio/a.mp3". A missing playlist counts as no folder.
                                if ((playlist == null) || (playlist.folder == null) || ("".equals(playlist.folder)))
                                {
                                    fd = getAssets().openFd(fileName);
                                }
                                else
                                {
                                    fd = getAssets().openFd(playlist.folder + "/" + fileName);
                                }

                                assetTask.execute(new AssetFileDescriptor[]{fd});
                            }
                            catch (IOException exception)
                            {
                                // If the asset cannot be opened, the lookup state is cleared and
                                // the follow-up is posted to the handler, so it runs after
                                // onPrepareDialog has returned.
                                exception.printStackTrace();

                                trackInfoTask = null;
                                gettingTrackInfoItem = null;

                                if (handler != null)
                                {
                                    handler.post(new Audio177959$18(this, audioItem));
                                }
                            }
                        }
                        else
                        {
                            StreamInfoTask urlTask = new StreamInfoTask(listener);
                            trackInfoTask = urlTask;

                            String urlString = audioItem.uri;
                            urlTask.execute(new String[]{urlString});
                        }
                    }
                }
                else
                {
                    // A null item can happen after a restart that saved no item. A runnable is
                    // posted to the handler and the error is logged for analytics.
                    if (handler != null)
                    {
                        handler.post(new Audio177959$19(this));
                    }

                    Analytics.logEvent("Audio", "Show Track Info", "Error (AudioItem null)");
                }

                break;
        }
    }

    /**
     * Called right before any Menu is displayed, primarily for updating items to reflect state changes that occured
     * after the creation, such as loading.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
	{
        // Set the shuffle option selection
        MenuItem shuffleMenuItem = menu.findItem(R.id.shuffle_mode);

        // Ticks the shuffle submenu entry that matches the current mode. The same local is then
        // reused for the repeat submenu.
        if ((shuffleMenuItem != null) && (shuffleMenuItem.getSubMenu() != null))
        {
            SubMenu submenu = shuffleMenuItem.getSubMenu();
            MenuItem selectedItem = submenu.findItem((getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL?
                    R.id.shuffle_mode_off : R.id.shuffle_mode_on));

            if (selectedItem != null)
                selectedItem.setChecked(true);
        }

        // Set the repeat option selection
        shuffleMenuItem = menu.findItem(R.id.repeat_mode);

        // Repeat maps ONE_TRACK to single and ALL_TRACKS to all; OFF and anything else tick off.
        if ((shuffleMenuItem != null) && (shuffleMenuItem.getSubMenu() != null))
        {
            SubMenu submenu = shuffleMenuItem.getSubMenu();
            int id = R.id.repeat_mode_off;

            switch (getRepeatMode())
            {
                case ONE_TRACK:
                    id = R.id.repeat_mode_single;
                    break;

                case ALL_TRACKS:
                    id = R.id.repeat_mode_all;
                    break;

                case OFF:
                default:
                    id = R.id.repeat_mode_off;
                    break;
            }

            MenuItem selectedItem = submenu.findItem(id);

            if (selectedItem != null)
                selectedItem.setChecked(true);
        }

        return super.onPrepareOptionsMenu(menu);
	}

    /**
     * Only expandable lists are rechecked when the activity returns. A list the manager has since
     * expanded is expanded again into view, and a saved list is reloaded within the expiry; other
     * statuses do nothing.
     */
    @Override
    protected void onRestart()
    {
        super.onRestart();

        // Check if there is an updated playlist if the activity can refresh it
        if (playlistExpandable)
        {
            AdManager.refresh();

            PlaylistStatus playlistStatus = Audio177959_PlaylistManager.getStatus(this);

            // EXPANDED triggers a new expansion rather than a load.
            if (playlistStatus == PlaylistStatus.EXPANDED)
            {
                expandPlaylist();
            }
            else if (playlistStatus == PlaylistStatus.SAVED)
            {
                // Uses the same 24-hour maximum age as the first load.
                loadPlaylist(PLAYLIST_EXPIRY);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onResume()
    {
        super.onResume();
    }

    /**
     * Flags that the activity is being recreated for a configuration change; onPause clears the
     * flag.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /*
     * Be sure to call the superclass so it can save the view hierarchy state
     */
	@Override
	public void onSaveInstanceState(Bundle savedInstanceState)
	{
        // super is called first so the view hierarchy state is saved. Every key written here is
        // read back in onCreate under the same name.
        super.onSaveInstanceState(savedInstanceState);

		// Save the item whose track info is being fetched, so the task can be restarted when the Activity is recreated
        if (gettingTrackInfoItem != null)
            savedInstanceState.putParcelable("GettingTrackInfo", gettingTrackInfoItem);

        savedInstanceState.putString("LastBad7Html", lastBadHtml);

		// Save track info, if showing
		savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        // The scroll offset is captured only while the dialog is showing. Otherwise no key is
        // written and onCreate falls back to 0.
        if ((showingTrackInfo) && (trackInfoView != null))
        {
            final View scrollView = trackInfoView.findViewById(R.id.scrollview);

            if (scrollView != null)
            {
                trackInfoScrollY = scrollView.getScrollY();
                savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }

        savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
        savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
        savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
        savedInstanceState.putString("TrackInfoYear", trackInfoYear);
        savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);

        // Save the refresh action and playlist state
        savedInstanceState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        savedInstanceState.putString("StatusText", statusText);
	}

	/**
	 * Reads the player mode, binds the audio service unless a bind is pending or connected, binds
	 * the cache service, registers the three local receivers, and then refreshes the seek bar.
	 * Until the services connect, that refresh shows the idle state.
	 */
	@Override
	public void onStart()
	{
		super.onStart();

        // Read fresh each start, so a change made elsewhere takes effect.
        playerMode = PodcastPreferences.getPlayerType(this);

        // Bind the Audio Service
        if (!serviceConnected && !serviceBinding)
        {
            serviceBinding = true;

            // The bind intent carries the START action and a player type extra; BIND_AUTO_CREATE
            // creates the service if it is not running.
            Intent serviceIntent = new Intent("com.belnorex.bible.king.james.audio.action.START", null, this, AudioService.class);
            serviceIntent.putExtra("com.belnorex.bible.king.james.extra.PLAYER_TYPE", 0);
            bindService(serviceIntent, audioConnection, Context.BIND_AUTO_CREATE);
        }
        // cacheBound becomes true only in onServiceConnected.
        if (!cacheBound)
            bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);

        // Service Broadcast Listener
        if (audioReceiver == null)
        {
            // Only these service actions reach AudioServiceReceiver. Registration is with the
            // LocalBroadcastManager, so only broadcasts sent inside this process are delivered.
            IntentFilter filter = new IntentFilter("com.belnorex.bible.king.james.broadcast.STATE_CHANGED");
            filter.addAction("com.belnorex.bible.king.james.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.belnorex.bible.king.james.broadcast.POSITION_CHANGED");
            filter.addAction("com.belnorex.bible.king.james.broadcast.TRACK_CHANGED");
            filter.addAction("com.belnorex.bible.king.james.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            audioReceiver = new AudioServiceReceiver();

            if (audioReceiver != null)
                broadcastManager.registerReceiver(audioReceiver, filter);
        }

        // Ringtone Service Broadcast Listener
        if (ringtoneReceiver  == null)
        {
            IntentFilter filter = new IntentFilter("com.belnorex.bible.king.james.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.belnorex.bible.king.james.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            ringtoneReceiver  = new SetRingtoneReceiver();

            if (ringtoneReceiver  != null)
                broadcastManager.registerReceiver(ringtoneReceiver , filter);
        }

		// Playlist Manager Broadcast Listener
        if (playlistReceiver == null)
        {
			IntentFilter filter = new IntentFilter("com.belnorex.bible.king.james.Audio177959.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.belnorex.bible.king.james.Audio177959.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.belnorex.bible.king.james.Audio177959.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.belnorex.bible.king.james.Audio177959.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.belnorex.bible.king.james.Audio177959.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistReceiver = new PlaylistManagerReceiver();

            if (playlistReceiver != null)
                broadcastManager.registerReceiver(playlistReceiver, filter);
        }

        updateSeekBar();
	}

	/**
	 * Mirrors onStart: saves an expandable playlist, cancels the cache sync, unbinds both
	 * services, unregisters all three receivers, releases cached views and stops the spinner and
	 * the blinking.
	 */
	@Override
    public void onStop()
    {
        super.onStop();

        // Save the playlist, if it isn't already being saved or expanded
        if (playlistExpandable)
        {
            // The save is skipped while the manager is saving or expanding, because expansion
            // already saves when SAVE_AFTER_EXPANDING is set.
            if (!Audio177959_PlaylistManager.isSavingOrExpanding(this))
                savePlaylist();
        }

        // A sync still running would otherwise keep using the cache service after unbinding.
        if (cacheTask != null)
        {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        // Disconnect the Audio Service
        if (serviceConnected || serviceBinding)
        {
            // Unbinding happens after a connection or while one is pending. The audioService
            // reference itself is kept until onDestroy.
            unbindService(audioConnection);
            // Both flags are cleared so the next onStart binds again.
            serviceConnected = false;
            serviceBinding = false;
        }
        if (cacheBound)
        {
            unbindService(cacheConnection);
            cacheBound = false;
        }

        // Unregister broadcast receivers
        if (audioReceiver != null)
        {
            // Each receiver is unregistered and set back to null, which lets onStart register a
            // new one.
            broadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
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

        // Clean up any resources that may be holding up activity shutdown
        trackTitleView = null;
        // progressUpdater checks seekBar for null, so a pending one-second update stops redrawing
        // once this is cleared.
        seekBar = null;
        stopProgress();
        // The blinking stops here; onServiceConnected starts it again while paused.
        stopBlinking();
    }

	/**
	 * Deliberately empty; nothing happens when the user leaves the activity.
	 */
	@Override
	protected void onUserLeaveHint()
	{
	}

    /**
     * Set the shuffle mode and ensure the playlist is in the proper state for playback.
     *
     * @param mode New shuffle mode
     * @param toast Text for a confirmation Toast, empty string or null if no Toast is required
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String toast)
    {
        // Applies the mode to the activity list and the service list, updates the icon, stores it
        // in preferences and optionally toasts. A service list that has the same order as the
        // activity list is not shuffled a second time.
        if (playlist != null)
        {
            playlist.shuffleMode = mode;

            if (mode == Playlist.ShuffleMode.SHUFFLE)
                playlist.shuffle();
        }

        Playlist servicePlaylist;

        if (audioService != null)
            servicePlaylist = audioService.getPlaylist();
        else
            servicePlaylist = null;

        // Without a connected service, only the activity list, the icon and the preference change.
        if (servicePlaylist != null)
        {
            servicePlaylist.shuffleMode = mode;

            if (mode == Playlist.ShuffleMode.SHUFFLE)
            {
                // With no activity list, the service list is always shuffled.
                if (playlist != null)
                {
                    // Shuffle the service list if it is separate from the Activity's list
                    if (!servicePlaylist.hasSameOrder(playlist))
                        servicePlaylist.shuffle();
                }
                else
                {
                    // Always shuffle the service list
                    servicePlaylist.shuffle();
                }
            }
        }

        // Update the UI
        updateShuffleIcon(mode);

        // Save preference for next app run
        SharedPreferences preferences = getPrefs();

        if (preferences != null)
        {
            SharedPreferences.Editor editor = preferences.edit();

            if (editor != null)
            {
                // Stored as the enum name; readShufflePref parses it with valueOf, so the constant
                // names must not change.
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }

        // Display a toast message, if requested
        if ((toast != null) && (toast.length() > 0))
            showToast(toast);
    }

    /**
     * Set the repeat mode for the playlist and the service.
     *
     * @param mode New repeat mode
     * @param toast Text for a confirmation Toast, empty string or null if no Toast is required
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String toast)
    {
        // Repeat is applied through the service's setter and directly on the activity list, then
        // stored under REPEAT_MODE.
        if (audioService != null)
            audioService.setRepeatMode(mode);

        if (playlist != null)
            playlist.repeatMode = mode;

        updateRepeatIcon(mode);

        // Save preference for next app run
        SharedPreferences preferences = getPrefs();

        if (preferences != null)
        {
            SharedPreferences.Editor editor = preferences.edit();

            if (editor != null)
            {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }

        if ((toast != null) && (toast.length() > 0))
            showToast(toast);
    }

    /**
     * SEQUENTIAL shows the shuffle icon in the inactive colour and SHUFFLE uses the accent colour;
     * any other value falls back to the inactive look.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode mode)
    {
        ImageButton button = (ImageButton)findViewById(R.id.indicator_shuffle);

        if (button != null)
        {
            int color;

            switch (mode)
            {
                case SEQUENTIAL:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = inactiveColor;
                    break;

                case SHUFFLE:
                    color = accentColor;
                    break;

                default:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    return;
            }

            button.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * ONE_TRACK switches to the repeat-one icon. OFF and ALL_TRACKS use the plain repeat icon, in
     * the inactive and accent colours respectively.
     */
    private void updateRepeatIcon(Playlist.RepeatMode mode)
    {
        ImageView view = (ImageView)findViewById(R.id.indicator_repeat);

        if (view != null)
        {
            int color;

            switch (mode)
            {
                case OFF:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = inactiveColor;
                    break;

                case ONE_TRACK:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = accentColor;
                    break;

                case ALL_TRACKS:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    view.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    color = accentColor;
                    break;

                default:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    view.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    return;
            }

            view.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * The same listener handles OK and Cancel, and distinguishes them by the which argument.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener,
            DialogInterface.OnCancelListener cancelListener)
    {
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
    }

    /**
     * Null or empty messages are ignored. The single Toast is created on first use and only has
     * its text replaced afterwards.
     */
    private void showToast(String message)
    {
        if ((message != null) && (message.length() > 0))
        {
            if (toast == null)
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);

            if (toast != null)
            {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * Stages an empty expander with this activity's id, modes and owner class in the manager, then
     * asks the manager to expand the resource arrays and save the result to the playlist file.
     * Completion arrives as a PLAYLIST_EXPANDED or ERROR broadcast.
     */
    private void expandPlaylist()
    {
        Intent expandIntent = new Intent("com.belnorex.bible.king.james.Audio177959.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio177959_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.id = "Audio177959/playlist_95";

        expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.ownerClass = getClass().getName();

        // The staged playlist is set before startService, so the manager has it when the EXPAND
        // request is handled.
        Audio177959_PlaylistManager.setCurrentPlaylist(expander.build());

        expandIntent.putExtra("com.belnorex.bible.king.james.PlaylistManager.extra.FILES_RES_ID", R.array.Audio177959_track_files);
        expandIntent.putExtra("com.belnorex.bible.king.james.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio177959_track_titles);
        expandIntent.putExtra("com.belnorex.bible.king.james.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio177959_track_descriptions);
        expandIntent.putExtra("com.belnorex.bible.king.james.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio177959_track_types);
        expandIntent.putExtra("com.belnorex.bible.king.james.PlaylistManager.extra.FILENAME", "Audio177959_playlist.json");
        // The manager saves after expanding, which is why the EXPANDED handler does not call
        // savePlaylist.
        expandIntent.putExtra("com.belnorex.bible.king.james.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(expandIntent);

        // Starts or defers the spinner; stopProgress runs on EXPANDED or on an ERROR_EXPANDING
        // status.
        startProgress();
    }

    /**
     * Asks the manager to load the playlist file if it is no older than maxAge. A PLAYLIST_LOADED
     * reply replaces the list; PLAYLIST_NOT_LOADED falls back to expandPlaylist.
     */
    private void loadPlaylist(long maxAge)
    {
        Intent loadIntent = new Intent("com.belnorex.bible.king.james.Audio177959.PlaylistManager.action.LOAD", null, this,
                Audio177959_PlaylistManager.class);
        loadIntent.putExtra("com.belnorex.bible.king.james.PlaylistManager.extra.FILENAME", "Audio177959_playlist.json");
        // This is the expiry passed by onCreate and onRestart.
        loadIntent.putExtra("com.belnorex.bible.king.james.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(loadIntent);
    }

    /**
     * Persists the current list to the same file that loadPlaylist reads.
     */
    private void savePlaylist()
    {
        Intent saveIntent = new Intent("com.belnorex.bible.king.james.Audio177959.PlaylistManager.action.SAVE", null, this,
                Audio177959_PlaylistManager.class);
        saveIntent.putExtra("com.belnorex.bible.king.james.PlaylistManager.extra.FILENAME", "Audio177959_playlist.json");
        // The list is staged in the manager before the SAVE request is sent.
        Audio177959_PlaylistManager.setCurrentPlaylist(playlist);
        startService(saveIntent);
    }

    /*
     * Copy the playback position of the service's playlist into the new playlist and give it to the service
     */
    private void syncServicePlaylist(Playlist newPlaylist)
    {
        // Hands newPlaylist to the service while keeping the service's position. If the service is
        // not on the activity's old list, the new list counts only when isSamePlaylist matches the
        // service list; otherwise the method returns and the service keeps its list. The service's
        // current index is reused, or, if it does not point at the playing item, the playing item
        // is looked up in the new list by identity and then by uri.
        if ((audioService != null) && (newPlaylist != null))
        {
            // With no service list, the new list is handed over without copying a position or
            // state.
            Playlist servicePlaylist = audioService.getPlaylist();

            if (servicePlaylist != null)
            {
                Playlist.prepare();

                // Unless the service is already on the activity's old list, a new list counts only
                // if isSamePlaylist says it is the same list the service is playing. Otherwise the
                // method returns early and the service keeps its own list, position and state.
                if (!servicePlaylist.matches(playlist))
                {
                    if (!servicePlaylist.isSamePlaylist(newPlaylist))
                        return;

                    // For example, if the service is at index 3 and its item 3 is the playing
                    // item, newPlaylist is set to index 3.
                    int index = servicePlaylist.getCurrentIndex();

                    // If the index is -1 or points at a different item, the playing item is
                    // searched for instead. For example, a playing item found at position 5 in the
                    // new list gives index 5; an item not found by either lookup leaves index -1,
                    // and the current index is not changed.
                    if ((index == -1) || (!AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())))
                    {
                        AudioItem currentItem = audioService.getCurrentItem();

                        if (currentItem != null)
                        {
                            index = newPlaylist.indexOf(currentItem);

                            if (index == -1)
                                index = newPlaylist.indexOfUri(currentItem.uri);
                        }
                        else
                        {
                            index = -1;
                        }
                    }

                    // Out-of-range results, including -1, leave the new list's current index
                    // alone.
                    if (newPlaylist.isValidIndex(index))
                        newPlaylist.setCurrentIndex(index);
                }

                // The player state is copied on every path that found a service list.
                newPlaylist.playerState = audioService.getState();
            }

            // startIndex 0 follows every hand-over, as elsewhere.
            audioService.setPlaylist(newPlaylist);
            audioService.startIndex = 0;
        }
    }

    /**
     * Builds the share text for one item. A title gets a parenthesised list of whichever of
     * artist, album and year are present, and a remote item adds its uri. An item without a title
     * falls back to its uri. The result is always wrapped in the listening_to string.
     */
    private String buildTrackLabel(AudioItem audioItem)
    {
        String artist = "";

        if ((audioItem != null) && (audioItem.title != null) && (audioItem.title.length() > 0))
        {
            String title = audioItem.title;
            String album = audioItem.album;
            String artistName = audioItem.artist;
            String year = audioItem.year;
            boolean hasArtist = (artistName != null && artistName.length() > 0);
            boolean hasAlbum = (album != null && album.length() > 0);
            boolean hasYear = (year != null && year.length() > 0);

            // For example, title "T" with artist "A" and album "B" gives "T (A, B)"; with only a
            // year "Y" it gives "T (Y)"; with none of the three the title stays bare.
            if (hasArtist || hasAlbum || hasYear)
            {
                title += " (";

                if (hasArtist)
                {
                    title += artistName;

                    if (hasAlbum)
                        title += ", " + album;

                    if (hasYear)
                        title += ", " + year;
                }
                else if (hasAlbum)
                {
                    title += album;

                    if (hasYear)
                        title += ", " + year;
                }
                else if (hasYear)
                {
                    title += year;
                }

                title += ")";
            }

            // Remote items end with a space and the uri, so recipients get a link.
            if (audioItem.isRemote())
            {
                if (title.length() > 0)
                    title += " ";

                title += audioItem.uri;
            }

            artist = title;
        }
        else if ((audioItem != null) && (audioItem.uri != null) && (audioItem.uri.length() > 0))
        {
            // Make sure there is something to share
            artist = audioItem.uri;
        }

        // Even a null item yields the listening_to text formatted with an empty string.
        return getString(R.string.listening_to, artist);
    }

    /**
     * Fills the dialog strings for one item. Real metadata adds the stream's song title under the
     * item title and builds a five-line status block; null or the shared empty instance gives the
     * bare title. Artist, album and year are always cleared, and the description comes from the
     * item.
     */
    private void setTrackInfo(AudioItem item, TrackMetadata2 info)
    {
        String shoutcastText;

        // TrackMetadata2.empty() is compared by reference, so only that exact instance counts as "no
        // metadata".
        if ((info != null) && (info != TrackMetadata2.empty()))
        {
            // Uses the platform line separator, so the text breaks the same way in the dialog's
            // TextViews on any device.
            String property = System.getProperty("line.separator");
            // With a song title, the result is the item title, a blank line, then the song title;
            // an empty song title leaves the item title alone.
            trackInfoTitle = info.getSongTitle().length() > 0 ? item.title + property + property + info.getSongTitle()
                    : item.title;
            // Status shows online when status is non-zero, followed by current/unique listeners,
            // peak, maximum and bitrate, each on its own line.
            shoutcastText = new StringBuilder()
                    .append(getString(info.status != 0 ? R.string.metadata_status_online
                            : R.string.metadata_status_offline)).append(property)
                    .append(getString(R.string.metadata_current_listeners,
                            Integer.valueOf(info.currentListeners), Integer.valueOf(info.uniqueListeners))).append(property)
                    .append(getString(R.string.metadata_peak_listeners, Integer.valueOf(info.peakListeners))).append(property)
                    .append(getString(R.string.metadata_max_listeners, Integer.valueOf(info.maxListeners))).append(property)
                    .append(getString(R.string.metadata_bitrate, Integer.valueOf(info.bitrate)))
                    .toString();
        }
        else
        {
            trackInfoTitle = item.title;
            shoutcastText = "";
        }

        trackInfoShoutcast = shoutcastText;
        // These are cleared so values from a previous track never remain in the dialog.
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    /**
     * Ends the lookup: nothing runs or is pending any more.
     */
    static void clearTrackInfoState(Audio177959 activity)
    {
        activity.trackInfoTask = null;
        activity.gettingTrackInfoItem = null;
    }

    /**
     * Resets the dialog's scroll offset so the next info opens at the top.
     */
    static void refreshTrackInfoFields(Audio177959 activity)
    {
        activity.trackInfoScrollY = 0;
    }

    /**
     * The info dialog is built afresh for the new info.
     */
    static void prepareTrackInfoView(Audio177959 activity)
    {
        // The cached dialog is discarded, so onCreateDialog inflates a new view next time.
        activity.removeDialog(DIALOG_TRACK_INFO);
    }

    /**
     * Completes a lookup from any callback. State is cleared at once, so a cancel or save cannot
     * restart it; the dialog swap is posted to the main thread, where the progress dialog is
     * removed, the fields are filled, the scroll is reset and the info dialog is shown.
     */
    void showTrackInfo(final AudioItem item, final TrackMetadata2 info)
    {
        // Cleared before posting, so onSaveInstanceState in the meantime does not save the item
        // for a restart.
        trackInfoTask = null;
        gettingTrackInfoItem = null;

        if (handler != null)
        {
            // Dialog methods must run on the main thread, and the caller may be a background
            // task's callback.
            handler.post(new Runnable()
            {
                @Override
                public void run()
                {
                    removeDialog(DIALOG_GETTING_TRACK_INFO);
                    setTrackInfo(item, info);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                    // The analytics label reflects whether this uri has been recorded as
                    // lastBadHtml by the time the runnable runs.
                    Analytics.logEvent("Audio", "Show Track Info", hasNewHtml(item.uri) ? "Valid 7.html" : "Invalid 7.html");
                }
            });
        }
    }

    /**
     * Returns false for a null uri or the uri recorded as lastBadHtml, and true otherwise.
     */
    private boolean hasNewHtml(String uri)
    {
        return (uri != null) && (!uri.equals(lastBadHtml));
    }

    /**
     * Returns true only with a bound cache service, a non-empty name and an existing file at the
     * path the service builds for that name.
     */
    private boolean cacheFileExists(String fileName)
    {
        return (cacheService != null) && (fileName != null) && (fileName.length() > 0) &&
                new File(cacheService.getFilePath(fileName)).exists();
    }

    /**
     * ringtoneType here is a RingtoneManager type. The checks run in order (mounted external
     * storage, a playlist, a valid index, not a live stream, and a phone for ringtones), each
     * failure producing its own toast. When all pass, SetRingtoneService receives the item, the
     * playlist folder and the type.
     */
    private void setAsRingtone(int index, int ringtoneType)
    {
        if (isExternalStorageMounted())
        {
            if (playlist != null)
            {
                AudioItem item;

                if (playlist.isValidIndex(index))
                    item = playlist.getItem(index);
                else
                    item = null;

                if (item != null)
                {
                    // Live streams have no file to install, so they are refused with the type name
                    // in the message.
                    if (item.type.isLiveStream())
                    {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)),
                                Toast.LENGTH_LONG).show();
                        return;
                    }

                    // Only the ringtone type needs telephony; notification and alarm sounds are
                    // allowed without it.
                    if (!hasPhone() && ringtoneType == RingtoneManager.TYPE_RINGTONE)
                    {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }

                    // The folder is sent because item uris may be relative to it, as the asset
                    // lookup in onPrepareDialog also assumes.
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.belnorex.bible.king.james.SetRingtoneService.AUDIO_ITEM", item);
                    intent.putExtra("com.belnorex.bible.king.james.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    intent.putExtra("com.belnorex.bible.king.james.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                    startService(intent);
                    return;
                }

                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                return;
            }

            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }

        Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)),
                Toast.LENGTH_LONG).show();
    }

    /**
     * Maps the three RingtoneManager types to display names. Any other value throws
     * IllegalArgumentException with the value in the message.
     */
    private String getRingtoneTypeName(int ringtoneType)
    {
        int nameId;

        if (ringtoneType != RingtoneManager.TYPE_ALARM)
        {
            switch (ringtoneType)
            {
                case RingtoneManager.TYPE_RINGTONE:
                    nameId = R.string.ringtone;
                    break;

                case RingtoneManager.TYPE_NOTIFICATION:
                    nameId = R.string.notification_sound;
                    break;

                default:
                    throw new IllegalArgumentException("Invalid type: ".concat(String.valueOf(ringtoneType)));
            }
        }
        else
        {
            nameId = R.string.alarm_sound;
        }

        return getString(nameId);
    }

    /**
     * Moves the activity list to the index even if nothing can play. Playback starts only if the
     * adapter has an item at that index and a service reference exists. If the service was not
     * connected, it rebinds with the same intent and returns, leaving the seek bar refresh to
     * onServiceConnected.
     */
    private void playTrack(int index)
    {
        if (playlist != null)
            playlist.setCurrentIndex(index);

        AudioListAdapter adapter = (AudioListAdapter)recyclerView.getAdapter();

        // The adapter's item decides playability, so an index past the adapter's rows does nothing
        // beyond moving the cursor.
        if (((adapter != null) ? (AudioItem)adapter.getItem(index) : null) != null && (audioService != null))
        {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            audioService.setAutoResume(false);

            Intent serviceIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            serviceIntent.putExtra("com.belnorex.bible.king.james.extra.TRACK_INDEX", index);
            startService(serviceIntent);

            // Nulling the cached view makes updateSeekBar replace the title with the service's
            // now-playing text.
            trackTitleView = null;

            // serviceBinding is set here too, so onStop unbinds this bind as well.
            if (!serviceConnected)
            {
                serviceBinding = true;
                bindService(serviceIntent, audioConnection, Context.BIND_AUTO_CREATE);
                return;
            }

            updateSeekBar();
        }
    }

    /**
     * When the service is on this list, enables and fills the seek bar, time labels and title,
     * schedules the one-second progress updates while playing and attaches a seek listener.
     * Otherwise it resets the controls to the idle state with the no-track title and redraws the
     * rows.
     */
    private void updateSeekBar()
    {
        // The seek bar is looked up fresh each time because onStop clears the cached reference.
        seekBar = (SeekBar)findViewById(R.id.seekbar);

        if (seekBar != null)
        {
            if ((audioService != null) && (isPlayingThisPlaylist()))
            {
                seekBar.setEnabled(true);

                if (audioService.hasTrack())
                {
                    seekBar.setMax(audioService.getDuration());

                    // The title is replaced only when the view is not cached, no title has been
                    // set, or the placeholder is showing, so a newer broadcast title is not
                    // overwritten.
                    if ((trackTitleView == null) || (statusText == null) || (statusText.equals(getString(R.string.no_track))))
                        setTrackTitle(audioService.getNowPlayingText());

                    int position = audioService.getPosition();
                    String positionText;

                    // A position of -1 is treated as 0, shown as "0:00".
                    if (position != -1)
                    {
                        seekBar.setProgress(position);
                        positionText = TimeFormatter.format(position);
                    }
                    else
                    {
                        seekBar.setProgress(0);
                        positionText = "0:00";
                    }

                    setCurrentTime(positionText);

                    int duration = audioService.getDuration();
                    setTotalTime(duration != -1 ? TimeFormatter.format(duration) : "0:00");

                    // The updater reschedules itself only while playing, so this restarts the
                    // one-second cycle after a pause or a rebind.
                    if (audioService.isPlaying())
                        seekBar.postDelayed(progressUpdater, 1000);
                }
                else
                {
                    seekBar.setProgress(0);
                }

                // A new listener is attached on each refresh and replaces the previous one.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
                {
                    @Override
                    public void onProgressChanged(SeekBar bar, int progress, boolean fromUser)
                    {
                        // Only user drags seek, and only while the service is still on this list.
                        // The time label follows the thumb either way.
                        if (fromUser && (audioService != null))
                        {
                            if (isPlayingThisPlaylist())
                                audioService.seekTo(progress);

                            setCurrentTime(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar bar)
                    {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar bar)
                    {
                    }
                });

                updatePlayPauseButtons(audioService.isPlaying());
                return;
            }

            // Also stops any blinking, so a paused time is not left hidden.
            seekBar.setEnabled(false);
            seekBar.setProgress(0);
            updatePlayPauseButtons(false);
            setCurrentTime("0:00");
            setTotalTime("0:00");
            setTrackTitle(getString(R.string.no_track));
            stopBlinking();

            RecyclerView.Adapter adapter = recyclerView.getAdapter();

            if (adapter != null)
                adapter.notifyDataSetChanged();
        }
    }

    /**
     * Exactly one of play and pause is visible. Pause shows only when playing is true and the
     * service is on this list.
     */
    private void updatePlayPauseButtons(boolean playing)
    {
        // A service playing another list still shows the play button here.
        boolean showPause = playing && isPlayingThisPlaylist();

        if (playButton == null)
            playButton = (ImageButton)findViewById(R.id.play);

        if (playButton != null)
        {
            if (showPause)
                playButton.setVisibility(View.GONE);
            else
                playButton.setVisibility(View.VISIBLE);
        }

        if (pauseButton == null)
            pauseButton = (ImageButton)findViewById(R.id.pause);

        if (pauseButton != null)
        {
            if (showPause)
                pauseButton.setVisibility(View.VISIBLE);
            else
                pauseButton.setVisibility(View.GONE);
        }
    }

    private void setTotalTime(String text)
    {
        if (totalTimeView == null)
            totalTimeView = (TextView)findViewById(R.id.time_total);

        if (totalTimeView != null)
            totalTimeView.setText(text);
    }

    private void setCurrentTime(String text)
    {
        if (currentTimeView == null)
            currentTimeView = (TextView)findViewById(R.id.time_current);

        if (currentTimeView != null)
            currentTimeView.setText(text);
    }

    /**
     * The text is stored in statusText even when the view is missing, so it is saved and compared
     * in later checks.
     */
    private void setTrackTitle(String text)
    {
        // statusText also decides, in updateSeekBar and the receiver, whether the no-track
        // placeholder is showing.
        statusText = text;

        if (trackTitleView == null)
            trackTitleView = (TextView)findViewById(R.id.track_title);

        if (trackTitleView != null)
            trackTitleView.setText(text);
    }

    /**
     * Shuffle and repeat preferences use this named file. The list scroll and current track go to
     * getPreferences, a separate per-activity file.
     */
    private SharedPreferences getPrefs()
    {
        return this.getSharedPreferences("com.belnorex.bible.king.james.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * The stored preference wins. Since a missing key reads as OFF, the list and service fallbacks
     * are reached only when getPrefs returns null.
     */
    private Playlist.RepeatMode getRepeatMode()
    {
        Playlist.RepeatMode result = readRepeatPref();

        if (result == null)
        {
            if (playlist != null)
                result = playlist.repeatMode;
            else if (audioService != null)
                result = audioService.getRepeatMode();
            else
                result = Playlist.RepeatMode.OFF;
        }

        return result;
    }

    private Playlist.ShuffleMode getShuffleMode()
    {
        Playlist.ShuffleMode result = readShufflePref();

        if (result == null)
        {
            if (playlist != null)
                result = playlist.shuffleMode;
            else if (audioService != null)
                result = audioService.getShuffleMode();
            else
                result = Playlist.ShuffleMode.SEQUENTIAL;
        }

        return result;
    }

    /**
     * valueOf throws IllegalArgumentException if the stored string is not a RepeatMode constant
     * name.
     */
    private Playlist.RepeatMode readRepeatPref()
    {
        Playlist.RepeatMode result = null;
        SharedPreferences preferences = getPrefs();

        if (preferences != null)
            result = Playlist.RepeatMode.valueOf(preferences.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));

        return result;
    }

    private Playlist.ShuffleMode readShufflePref()
    {
        Playlist.ShuffleMode result = null;
        SharedPreferences preferences = getPrefs();

        if (preferences != null)
            result = Playlist.ShuffleMode.valueOf(preferences.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));

        return result;
    }

    /**
     * Creates the adapter the first time, or gives the existing one the new list, then restores
     * the scroll. With both a list and a service, it consumes any pending auto-play, but only
     * plays when the service is stopped, or paused on a different list.
     */
    private void refreshList()
    {
        // Reset the adapter to display the new list
        if (recyclerView == null)
            return;

        if (recyclerView.getAdapter() == null)
        {
            recyclerView.setAdapter(new AudioListAdapter(this, this, this, playlist,
                    R.layout.audio_list_row_audio177959));
        }
        else
        {
            AudioListAdapter adapter = (AudioListAdapter)recyclerView.getAdapter();

            if (adapter != null)
                adapter.setPlaylist(playlist);
        }

        restoreScrollPosition();

        if ((playlist != null) && (audioService != null))
        {
            if (autoPlayTrack >= 0)
            {
                boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());

                // For example, a service paused on this same list is left alone, so the auto-play
                // extra does not restart a track the user paused.
                if ((audioService.isStopped()) || ((audioService.isPaused()) && (!samePlaylist)))
                    playTrack(autoPlayTrack);

                // Consumed even when nothing played, so it fires at most once.
                autoPlayTrack = -1;
            }
            else if (pendingAutoPlay)
            {
                boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());

                if ((audioService.isStopped()) || ((audioService.isPaused()) && (!samePlaylist)))
                    playTrack(0);
            }

            // Cleared only when list and service were both present; otherwise onServiceConnected
            // handles it.
            pendingAutoPlay = false;
        }
    }

    /**
     * Scrolls to the row saved by saveListState, or to the top if none was saved.
     */
    private void restoreScrollPosition()
    {
        // Get the list scroll position
        SharedPreferences preferences = getPreferences(MODE_PRIVATE);

        if (preferences != null)
        {
            // Defaults to row 0 on first run.
            int index = preferences.getInt("listIndex", 0);

            if (layoutManager != null)
                layoutManager.scrollToPosition(index);
        }
    }

    /**
     * Stores the first fully visible row, plus the playlist's player state and current index, in
     * the activity's private preferences.
     */
    private void saveListState()
    {
        // Save the list scroll position and the current track
        if (layoutManager != null)
        {
            // Save the list scroll position
            int visibleItem = layoutManager.findFirstCompletelyVisibleItemPosition();

            // -1 means no row is fully visible, such as an empty list or a very tall row, so 0 is
            // stored instead.
            if (visibleItem == -1)
                visibleItem = 0;

            SharedPreferences preferences = getPreferences(MODE_PRIVATE);

            if (preferences != null)
            {
                SharedPreferences.Editor editor = preferences.edit();

                if (editor != null)
                {
                    editor.putInt("listIndex", visibleItem);

                        if (playlist != null)
                        {
                            // Stored as the enum name, together with the current index, which may
                            // be -1.
                            editor.putString("playerState", playlist.playerState.name());
                            editor.putInt("currentTrack", playlist.getCurrentIndex());
                        }

                    editor.commit();
                }
            }
        }
    }

    /**
     * Compares list identity only, regardless of whether playback is running. It is false without
     * a service or a list.
     */
    private boolean isPlayingThisPlaylist()
    {
        boolean result = false;

        if ((audioService != null) && (playlist != null))
            result = playlist.isSamePlaylist(audioService.getPlaylist());

        return result;
    }

    /**
     * Before API 23 there is no runtime write-settings grant, so the answer is true.
     */
    private boolean canWriteSettings()
    {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
            return Settings.System.canWrite(this);
        else
            return true;
    }

    /**
     * Defaults to true when no TelephonyManager is available; false only when the phone type is
     * NONE.
     */
    private boolean hasPhone()
    {
        boolean phoneFound = true;
        TelephonyManager telephonyManager = (TelephonyManager)getSystemService(TELEPHONY_SERVICE);

        // Check if this device has a phone
        if ((telephonyManager != null) && (telephonyManager.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE))
            phoneFound = false;

        return phoneFound;
    }

    /**
     * Compares the external storage state to MEDIA_MOUNTED, so a read-only mount counts as not
     * mounted.
     */
    private static boolean isExternalStorageMounted()
    {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

	//=== Service Connections =======

    /**
     * Class for interacting with the main interface of the Audio Service
     */
    private ServiceConnection audioConnection = new ServiceConnection()
    {
        // Takes the service from the binder's reference, marks the connection, refreshes the
        // controls and blinks the time if this list is paused. It then reconciles lists: an empty
        // service list receives the activity's list, and a matching service list replaces the
        // activity's list and adapter. Finally it runs any pending auto-play and refreshes the
        // mode icons.
        @Override
        public void onServiceConnected(ComponentName className, IBinder serviceBinder)
        {
            // The service is reached through the binder's serviceRef; get() can return null, and
            // the code below checks for that.
            ServiceBinder binder = (ServiceBinder)serviceBinder;
            audioService = (AudioService)binder.serviceRef.get();
            serviceConnected = true;

            updateSeekBar();

            // The blinking that onStop ended resumes here if the track is still paused.
            if ((audioService != null) && (isPlayingThisPlaylist()) &&
                    (audioService.getState() == AudioService.PlaybackState.Paused))
            {
                // Blink the time while paused
                if (blinker != null)
                    blinker.start();
            }

            if ((playlist != null) && (audioService != null))
            {
                Playlist servicePlaylist = audioService.getPlaylist();

                // A missing or empty service list is seeded with this list. A service already on
                // the same list keeps its copy, which the activity then adopts, so both share one
                // position.
                if ((servicePlaylist == null) || (servicePlaylist.size() == 0))
                {
                    // Use this Activity's list as the initial playlist
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoResume(false);
                }
                else if (playlist.isSamePlaylist(servicePlaylist))
                {
                    // Use the service list for this Activity
                    playlist = servicePlaylist;
                    audioService.startIndex = 0;
                    audioService.setAutoResume(false);

                    // Update the list
                    AudioListAdapter adapter = (AudioListAdapter)recyclerView.getAdapter();

                    if (adapter != null)
                        adapter.setPlaylist(playlist);
                }

                // Start track playback if an AutoPlayTrack extra was sent
                if (autoPlayTrack >= 0)
                {
                    // At this point the service is guaranteed, so auto-play runs directly instead
                    // of through refreshList.
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    pendingAutoPlay = false;
                }
                else if (pendingAutoPlay)
                {
                    playTrack(0);
                    pendingAutoPlay = false;
                }
            }

            // Set the icons for shuffle mode and repeat mode
            updateShuffleIcon(getShuffleMode());
            updateRepeatIcon(getRepeatMode());
        }

        // Only the flag is cleared; the audioService reference remains until onDestroy.
        @Override
        public void onServiceDisconnected(ComponentName componentName)
        {
            serviceConnected = false;
        }

    };

    /**
     * Class for interacting with the main interface of the Audio Cache Service
     */
    private ServiceConnection cacheConnection = new ServiceConnection()
    {
        // Stores the cache service, points it at the shared cache file, calls mergeAndDelete with
        // this activity's own cache file name, and starts a CacheSyncTask over the current list.
        @Override
        public void onServiceConnected(ComponentName className, IBinder serviceBinder)
        {
            ServiceBinder binder = (ServiceBinder)serviceBinder;
            cacheService = (AudioCacheService)binder.serviceRef.get();
            cacheBound = true;
            // The shared file is selected before the merge call and before the sync starts.
            cacheService.setCurrentFile("audio_cache.dat");
            cacheService.mergeAndDelete("Audio177959_cache.dat");
            // A new task is created on every connection, and onStop cancels it.
            cacheTask = new CacheSyncTask();
            cacheTask.activity = Audio177959.this;
            cacheTask.execute();
        }

        // The cacheService reference stays set; only the flag and cachedState are cleared.
        @Override
        public void onServiceDisconnected(ComponentName componentName)
        {
            cacheBound = false;
            cachedState = null;
        }

    };

	//=== Listeners =======

    private static String getAnalyticsEvent()
    {
        // Lowercasing "Audio" gives the string "audio_event".
        return ("Audio".toLowerCase() + "_event");
    }

    /**
     * Runs once a second while playing: reads the service position into the seek bar and the time
     * label, then reschedules itself on the seek bar. It stops when playback stops, the service
     * reference is gone, or onStop nulls seekBar.
     */
    private Runnable progressUpdater = new Runnable()
    {
        public void run()
        {
            int currentPosition;

            if (audioService != null)
            {
				if (seekBar != null)
				{
                	currentPosition = audioService.getPosition();

					if (currentPosition != -1)
					{
                        seekBar.setProgress(currentPosition);
						setCurrentTime((TimeFormatter.format(currentPosition)));
					}
					else
					{
						seekBar.setProgress(currentPosition);
						setCurrentTime("0:00");
					}

                    // Rescheduling only while playing means a pause or stop ends the chain without
                    // any explicit cancel.
                    if (audioService.isPlaying())
                    {
                        // Update again in 1 second
						seekBar.postDelayed(progressUpdater, 1000);
                    }
				}
            }
        }
    };

    /**
     * Each tick toggles the current-time label between visible and invisible, using
     * timeBlinkVisible as the phase. Nothing happens until the view has been cached.
     */
    private BlinkTimer blinker = new BlinkTimer(new Runnable()
    {
        public void run()
        {
            if (currentTimeView != null)
            {
                if (timeBlinkVisible)
                    currentTimeView.setVisibility(View.VISIBLE);
                else
                    currentTimeView.setVisibility(View.INVISIBLE);

                // The phase flips after each tick, so consecutive ticks alternate.
                timeBlinkVisible = !timeBlinkVisible;
            }
        }

    });

    private boolean timeBlinkVisible;
    /**
     * Stops the timer and forces the label visible, so a blink never leaves the time hidden. It
     * does nothing when the label has not been cached yet.
     */
    private void stopBlinking()
    {
        if ((blinker != null) && (currentTimeView != null))
        {
            blinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

	/**
	 * Before the options menu exists, the request is recorded in startProgressWhenReady for
	 * onCreateOptionsMenu. Otherwise the refresh item's action view is expanded at once.
	 */
	private void startProgress()
	{
		// Set to start when visible
		boolean showMenuItem;

		// See if the menu is available to start now or as soon as it is created
		if (refreshMenuItem == null)
		{
			startProgressWhenReady = true;
			showMenuItem = false;
		}
		else
		{
			startProgressWhenReady = false;
			showMenuItem = true;
		}

		if (showMenuItem)
			android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
	}

	/**
	 * Collapses the action view if the menu exists, and always drops a deferred start, so a late
	 * menu creation does not show a stale spinner.
	 */
	private void stopProgress()
	{
		// See if the button is available to stop now
		if (refreshMenuItem != null)
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);

		startProgressWhenReady = false;
	}

	//=== Receivers =======

	public class PlaylistManagerReceiver extends BroadcastReceiver
	{
		/**
		 * Handles replies from the playlist manager. LOADED and EXPANDED adopt the new list with
		 * the current modes, sync it with the service and redisplay it; LOADED also saves and
		 * refreshes the seek bar, and EXPANDED stops the spinner. NOT_LOADED triggers expansion,
		 * and ERROR stops the spinner only for a failed expansion.
		 */
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();

			// samePlaylist is computed before playlist is replaced, so it compares the service
			// with the list that was displayed before.
			if ("com.belnorex.bible.king.james.Audio177959.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
			{
				// The playlist was loaded, display it
                boolean samePlaylist = ((audioService != null) && ((audioService.getPlaylist() == null) ||
                        (audioService.getPlaylist().isSamePlaylist(playlist))));

                // Remember the options set by the config file and user
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist newPlaylist = Audio177959_PlaylistManager.getCurrentPlaylist();

                // A null list from the manager leaves the current list in place.
                if (newPlaylist != null)
                {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);

                    // Refresh and Save the list
                    refreshList();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());
                    savePlaylist();

                    // samePlaylist is true only with a service present, so audioService is
                    // non-null here. A service without a list also counts as same and is given
                    // this list.
                    if (samePlaylist)
                    {
                        // Replace service list with new list, if it is the same playlist
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }

                    // Update the seek bar
                    updateSeekBar();

                    // Resumes the blinking when the service is paused on this list.
                    if ((audioService != null) && (isPlayingThisPlaylist()) &&
                            (audioService.getState() == AudioService.PlaybackState.Paused))
                    {
                        // Blink the time
                        if (blinker != null)
                            blinker.start();
                    }
                }
            }
            else if ("com.belnorex.bible.king.james.Audio177959.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
            {
                // Expand the playlist
                expandPlaylist();
            }
			else if ("com.belnorex.bible.king.james.Audio177959.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
			{
				// The playlist was expanded, display it
                boolean samePlaylist = ((audioService != null) && ((audioService.getPlaylist() == null) ||
						(audioService.getPlaylist().isSamePlaylist(playlist))));

				// Remember the options set by the config file and user
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist newPlaylist = Audio177959_PlaylistManager.getCurrentPlaylist();

                if (newPlaylist != null)
                {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);

                    // Only Refresh the list, the manager will save the updated playlist
                    refreshList();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());

                    if (samePlaylist)
                    {
                        // Replace service list with new list, if it is the same playlist
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }

                // Stopped even when the manager supplied no list, so the spinner never stays on.
                stopProgress();
			}
			else if ("com.belnorex.bible.king.james.Audio177959.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
			{
				// The playlist was saved, nothing needed
			}
			else if ("com.belnorex.bible.king.james.Audio177959.PlaylistManager.broadcast.ERROR".equals(action))
			{
				String status = intent.getStringExtra("com.belnorex.bible.king.james.PlaylistManager.extra.STATUS");

				if (status != null)
				{
                    // The status must be a PlaylistStatus constant name; valueOf throws otherwise.
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
                    switch (playlistStatus)
                    {
                        case ERROR_EXPANDING:
                            stopProgress();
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
		/**
		 * Receives the ringtone service's success and error broadcasts; neither branch takes any
		 * action.
		 */
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();

			if ("com.belnorex.bible.king.james.SetRingtoneService.RINGTONE_SET".equals(action))
			{
			}
			else if ("com.belnorex.bible.king.james.SetRingtoneService.ERROR".equals(action))
			{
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
	 * Ignores every service broadcast unless the service is on this activity's list. State changes
	 * drive the buttons, seek bar, time and blinking; position, now-playing text and errors update
	 * their own views.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();

			// Only updates the UI if this service is for this playlist
			if (!isPlayingThisPlaylist())
			{
				// Another list's updates never overwrite this activity's controls.
				return;
			}

			if ("com.belnorex.bible.king.james.broadcast.STATE_CHANGED".equals(action))
			{
				String stateName = intent.getStringExtra("com.belnorex.bible.king.james.extra.STATE");
				intent.getIntExtra("com.belnorex.bible.king.james.extra.PLAYER_TYPE", 0);

				// The STATE extra must be a PlaybackState constant name; valueOf throws for a null
				// or unknown name.
				AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);

				switch (state)
				{
					// While preparing, the pause button is shown early and the time is reset,
					// because a new track is loading.
					case Preparing:
						if (audioService != null)
							setTrackTitle(audioService.getNowPlayingText());

						updatePlayPauseButtons(true);
						stopBlinking();

						if (seekBar != null)
                            seekBar.setProgress(0);

						setCurrentTime("0:00");
						break;

					// updateSeekBar reads the new duration and restarts the one-second updater.
					case Playing:
                        updateSeekBar();
						updatePlayPauseButtons(true);
						stopBlinking();
						break;

					// Shows play and starts blinking the time; progressUpdater stops by itself
					// because isPlaying is now false.
					case Paused:
						updatePlayPauseButtons(false);

						// Blink the time
						if (blinker != null)
							blinker.start();

						break;

					// The seek bar may have been cleared by onStop, so it is looked up again
					// before resetting.
					case Stopped:
						if (seekBar == null)
							seekBar = (SeekBar)findViewById(R.id.seekbar);

						if (seekBar != null)
							seekBar.setProgress(0);

						setCurrentTime("0:00");

					// Set the Play image
					updatePlayPauseButtons(false);

                        stopBlinking();

                        // Clear the Now Playing text if a "No Track" message isn't being displayed
                        if ((statusText != null) && (!statusText.equals(getString(R.string.no_track))))
                            setTrackTitle("");

                        break;

                    default:
					break;
				}

				// Rows are redrawn after every state change, so per-row indicators follow the
				// service.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();

				if (adapter != null)
					adapter.notifyDataSetChanged();
			}
			else if ("com.belnorex.bible.king.james.broadcast.POSITION_CHANGED".equals(action))
			{
				// Update the seek position and the current time text
				if (seekBar != null)
                {
                    // A missing position extra moves the bar to 0.
                    int position = intent.getIntExtra("com.belnorex.bible.king.james.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTime(TimeFormatter.format(position));
				}
			}
			else if ("com.belnorex.bible.king.james.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
			{
				// Display the new Now Playing text
				String nowPlayingText = intent.getStringExtra("com.belnorex.bible.king.james.extra.NOW_PLAYING_TEXT");

                // This local shadows the statusText field; the field is reached explicitly through
                // Audio177959.this below.
                String statusText;

				// Empty text shows the no-track placeholder. Real text is shown unless the service
				// is stopped and the current title is not the placeholder, in which case the title
				// is blanked.
				if ((nowPlayingText == null) || (nowPlayingText.length() == 0))
				{
					statusText = getString(R.string.no_track);
                }
				else
				{
                    statusText = nowPlayingText;

                    // Clear the Now Playing text when stopped, unless a "No Track" message is being displayed
                    if (audioService != null)
                    {
                        AudioService.PlaybackState state = audioService.getState();

                        if ((state == AudioService.PlaybackState.Stopped) &&
                                (Audio177959.this.statusText != null) &&
                                (!Audio177959.this.statusText.equals(getString(R.string.no_track))))
                        {
                            statusText = "";
                        }
                    }
                }

                setTrackTitle(statusText);
			}
			else if ("com.belnorex.bible.king.james.broadcast.TRACK_CHANGED".equals(action))
			{
				// Nothing to update
			}
			else if ("com.belnorex.bible.king.james.broadcast.ERROR".equals(action))
			{
				// Display an error
				String message = intent.getStringExtra("com.belnorex.bible.king.james.extra.ERROR_MESSAGE");

				// An error message replaces the title, and later title updates can overwrite it.
				if (message != null)
				{
					setTrackTitle(message);
				}
			}
		}
	}

	//=== AsyncTasks =======

    /**
     * A task to bring the cache state of the playlist items up to date with the files and the playback state.
     */
    final class CacheSyncTask extends AsyncTask<Object, Object, Object>
    {
		//=== Instance =======

        //--- Members ---

        // Resources
        Audio177959 activity;

        /**
         * Runs off the main thread, reading the activity's list and services directly. For each
         * item it repairs the cached flag and state against file existence and the cache setting,
         * resumes queued downloads when prefetch is on, and marks stale PLAYING or STREAMING items
         * as STOPPED. The service's current track then gets the live playback state. It returns a
         * Boolean recording whether anything changed.
         */
        @Override
        protected final Object doInBackground(Object... data)
        {
            // The service reference is read once, so a later null from onDestroy does not affect
            // this pass.
            AudioService audioService = activity.audioService;
            boolean changesMade = false;

            if ((activity.playlist != null) && (activity.cacheService != null))
            {
                // Both settings are read once per pass and applied to every item.
                boolean cacheEnabled = CacheSettings.isCacheEnabled();
                boolean prefetchEnabled = CacheSettings.isAutoDownloadEnabled();

                // Update cache state for each item and queue items for download if the option has been enabled
                if (audioService != null)
                {
                    boolean isCurrentPlaylist = activity.playlist.isSamePlaylist(audioService.getPlaylist());
                    AudioItem currentTrack;

                    // When the service is on another list, an empty item is used for the
                    // comparison instead of the service's current track.
                    if (isCurrentPlaylist)
                        currentTrack = audioService.getCurrentItem();
                    else
                        currentTrack = AudioItem.empty();

                    int count = activity.playlist.size();

                    // isCancelled is checked per item, so cancel in onStop ends the pass early.
                    for (int index = 0; (index < count) && (!isCancelled()); index++)
                    {
                        AudioItem item = activity.playlist.getItem(index);

                        if (item != null)
                        {
                            // Check if this file has been downloaded
                            String itemUri = item.uri;
                            boolean isCurrentTrack = item.isSameAs(currentTrack);

                            // Update cache information
                            if (activity.cacheService.isAvailable(itemUri))
                            {
                                CacheItem cacheItem = activity.cacheService.getItem(itemUri);

                                // For example, an item flagged cached whose file was deleted, or
                                // any cached item while caching is disabled, has its flag cleared.
                                if (cacheItem.cached)
                                {
                                    if (!cacheEnabled || !activity.cacheFileExists(cacheItem.fileName))
                                    {
                                        activity.cacheService.setItemFlag(itemUri, false);
                                        changesMade = true;
                                    }
                                }
                                else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
                                {
                                    // Fix the state if the file exists
                                    if (cacheEnabled && activity.cacheFileExists(cacheItem.fileName))
                                    {
                                        activity.cacheService.setItemFlag(itemUri, true);
                                    }
                                    else
                                    {
                                        activity.cacheService.setItemStatus(itemUri, CacheItem.CacheState.NONE);
                                    }

                                    changesMade = true;
                                }

                                // This reads the state captured from the cache item fetched above,
                                // before any of this item's updates were made.
                                CacheItem.CacheState state = cacheItem.state;

                                // Queued items are downloaded again only when prefetch is on and
                                // the item is downloadable and not a live stream.
                                if ((prefetchEnabled) && (state == CacheItem.CacheState.QUEUED))
                                {
                                    // Resume downloading queued items
                                    if ((item.isDownloadable()) && (!item.type.isLiveStream()))
                                    {
                                        activity.cacheService.download(item.uri);
                                    }
                                }
                                else if (((state == CacheItem.CacheState.PLAYING) || (state == CacheItem.CacheState.STREAMING)) &&
                                        ((!isCurrentPlaylist) || (!isCurrentTrack)))
                                {
                                    // Mark as stopped if a playing track is no longer playing
                                    activity.cacheService.setItemStatus(itemUri, CacheItem.CacheState.STOPPED);
                                    changesMade = true;
                                }
                            }

                            // The playback state written here is applied after the cache repairs
                            // above, so for the current track the live state is what remains.
                            if (isCurrentPlaylist && isCurrentTrack)
                            {
                                // Override cache state with the playback state
                                if (audioService.isPlaying())
                                {
                                    if (audioService.isStreaming())
                                        activity.cacheService.setItemStatus(itemUri, CacheItem.CacheState.STREAMING);
                                    else
                                        activity.cacheService.setItemStatus(itemUri, CacheItem.CacheState.PLAYING);

                                    changesMade = true;
                                }
                                else if (audioService.isPaused())
                                {
                                    activity.cacheService.setItemStatus(itemUri, CacheItem.CacheState.PAUSED);
                                    changesMade = true;
                                }
                            }
                        }
                    }
                }
                else
                {
                    // Without a service, only the flag and DOWNLOADED repairs run. Items that are
                    // already consistent continue past the changesMade update.
                    int count = activity.playlist.size();

                    for (int index = 0; (index < count) && (!isCancelled()); index++)
                    {
                        AudioItem item = activity.playlist.getItem(index);

                        if (item != null)
                        {
                            // Check if this file has been downloaded
                            String itemUri = item.uri;

                            // Update cache information
                            if (activity.cacheService.isAvailable(itemUri))
                            {
                                CacheItem cacheItem = activity.cacheService.getItem(itemUri);

                                if (cacheItem.cached)
                                {
                                    // A flagged item whose file exists with caching on is already
                                    // correct, so it is skipped.
                                    if (!cacheEnabled || !activity.cacheFileExists(cacheItem.fileName))
                                        activity.cacheService.setItemFlag(itemUri, false);
                                    else
                                        continue;
                                }
                                else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
                                {
                                    // Fix the state if the file exists
                                    if (cacheEnabled && activity.cacheFileExists(cacheItem.fileName))
                                        activity.cacheService.setItemFlag(itemUri, true);
                                    else
                                        activity.cacheService.setItemStatus(itemUri, CacheItem.CacheState.NONE);
                                }
                                else
                                {
                                    // Items in any other state need no repair without a service.
                                    continue;
                                }

                                changesMade = true;
                            }
                        }
                    }
                }
            }
            else if (activity.playlist != null)
            {
                if (activity.cacheService != null)
                {
                }
            }

            return changesMade;
        }

        @Override
        protected final void onCancelled()
        {
        }

        /**
         * Redraws the rows only when the pass finished uncancelled, changed something, and the
         * list view still exists.
         */
        @Override
        protected final void onPostExecute(Object data)
        {
            // doInBackground always returns a Boolean, so this unboxing cannot fail.
            boolean changesMade = (Boolean)data;

            if (!isCancelled() && changesMade && (activity.recyclerView != null))
            {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();

                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
        }
    }

}
