/*
 * Shows one playlist of audio tracks as a list with music controls. Playback is driven through a
 * bound AudioService and downloads through a bound AudioCacheService. The playlist is either built
 * straight from resource arrays, or loaded, expanded and saved by Audio177974_PlaylistManager. The
 * activity and the manager pass the playlist through a static holder, with startService intents
 * going out and local broadcasts coming back to PlaylistManagerReceiver. onStart binds both
 * services and registers the receivers, and onStop undoes each of these and saves the playlist.
 * Most UI updates are gated by isPlayingThisPlaylist, which compares the activity's playlist with
 * the one held by the service.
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
import android.content.res.Resources;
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
import com.belnorex.bible.king.james.CacheItem.CacheState;
import com.belnorex.bible.king.james.Playlist.AdvanceReason;
import com.belnorex.bible.king.james.Playlist.ExpandMode;
import com.belnorex.bible.king.james.Playlist.PlaylistExpander;
import com.belnorex.bible.king.james.Playlist.RepeatMode;
import com.belnorex.bible.king.james.Playlist.ShuffleMode;

import java.io.File;
import java.io.IOException;

/**
 * Displays and manages the playlist for Audio177974.
 */

public class Audio177974 extends AndromoActivity implements View.OnClickListener,
        AudioListAdapter.ContextMenuListener,
        AudioListAdapter.ItemClickListener
{
    /**
     * Ids for showDialog and removeDialog. onCreateDialog and onPrepareDialog switch on them, and
     * the info dialog is built from fields filled by showTrackInfo.
     */
    private static final int TRACK_INFO_DIALOG                      = 2;
    private static final int TRACK_INFO_PROGRESS_DIALOG             = 3;
    /**
     * Request code for the system write-settings screen opened in requestWriteSettingsPermission;
     * onActivityResult matches it to continue the ringtone flow.
     */
    private static final int CAN_WRITE_SETTINGS_REQUEST             = 50;

    /**
     * Each code does two jobs: it is the `what` passed to requestStoragePermission and the request
     * code sent to requestPermissions. onRequestPermissionsResult maps it back to the matching
     * RingtoneManager type. The values overlap the dialog ids, but they are never compared with
     * them.
     */
    private static final int REQUEST_SET_RINGTONE                   = 1;
    private static final int REQUEST_SET_NOTIFICATION_SOUND         = 2;
    private static final int REQUEST_SET_ALARM_SOUND                = 3;

    /**
     * Context menu group ids. Items are added with the list position as the item id, so
     * onContextItemSelected switches on the group and uses the id as the playlist index.
     */
    private static final int RINGTONE_MENU_ITEM_GROUP_ID            = 1;
    private static final int NOTIFICATION_SOUND_MENU_ITEM_GROUP_ID  = 2;
    private static final int ALARM_SOUND_MENU_ITEM_GROUP_ID         = 3;
    private static final int SHARE_MENU_ITEM_GROUP_ID               = 4;
    private static final int TRACK_INFO_MENU_ITEM_GROUP_ID          = 6;
    private static final int AUTOPLAY_DOWNLOAD_MENU_ITEM_GROUP_ID   = 11;
    private static final int OFFLINE_DOWNLOAD_MENU_ITEM_GROUP_ID    = 12;
    private static final int CANCEL_MENU_ITEM_GROUP_ID              = 13;
    private static final int PLAY_MENU_ITEM_GROUP_ID                = 14;
    private static final int DOWNLOAD_MENU_ITEM_GROUP_ID            = 15;
    private static final int PAUSE_MENU_ITEM_GROUP_ID               = 16;
    private static final int STOP_MENU_ITEM_GROUP_ID                = 17;
    private static final int SEEK_TO_BEGINNING_MENU_ITEM_GROUP_ID   = 18;
    private static final int DELETE_MENU_ITEM_GROUP_ID              = 19;

    private static boolean                              restoredFlag           = true;
    /**
     * Static, so every instance of this activity shares one helper; checkAccess asks it whether
     * access is enabled.
     */
    private static AndromoActivity.ActivityHelper       adHelper               = new AndromoActivity.ActivityHelper();
    private int                          musicControlsColor;
    private String                       statusText;
    /**
     * Set from the binder in onServiceConnected and cleared only in onDestroy, so it can outlive
     * an unbind; nearly every use checks it for null first.
     */
    private AudioService                 audioService;
    private AudioServiceReceiver         audioServiceReceiver;
    private boolean                      cacheBound;
    private AudioCacheService            audioCacheService;
    private SetRingtoneReceiver          setRingtoneReceiver;
    private PlaylistManagerReceiver      playlistManagerReceiver;
    private LocalBroadcastManager        broadcastManager;
    /**
     * Started once the cache service connects and cancelled in onStop, so a sync never runs on
     * after the activity has stopped.
     */
    private CacheSyncTask                cacheSyncTask;
    private View                         trackInfoView;
    /**
     * Content of the track-info dialog. showTrackInfo fills these fields, onPrepareDialog reads
     * them, and they are saved and restored with the instance state, so a recreated dialog shows
     * the same text.
     */
    int                                  trackInfoScrollY;
    String                               trackInfoTitle;
    String                               trackInfoAlbum;
    String                               trackInfoArtist;
    String                               trackInfoYear;
    String                               trackInfoShoutcast;
    String                               trackInfoDescription;
    /**
     * The item whose info is being fetched; non-null means a lookup is pending.
     * onSaveInstanceState stores it as "GettingTrackInfo" so a recreated activity can resume the
     * lookup.
     */
    AudioItem                            trackInfoItem;
    TrackInfoTask                        trackInfoTask;
    /**
     * Compared by isNewHtml against a live stream uri; it is carried across recreation through the
     * "LastBad7Html" key.
     */
    volatile String                      lastBadHtml;
    /**
     * True when the track resources need the playlist manager; it decides whether the playlist is
     * loaded, refreshed on restart and saved on stop.
     */
    private boolean                      playlistExpandable;
    private boolean                      autoPlayFirst;
    private boolean                      retainedForConfig;
    protected RecyclerView               recyclerView;
    protected LinearLayoutManager        layoutManager;
    private MenuItem                     refreshMenuItem;
    /**
     * Remembers that the refresh animation was requested while no refresh menu item existed yet;
     * onCreateOptionsMenu starts the animation once it finds the item.
     */
    private boolean                      startProgressWhenReady;
    /**
     * Keeps the refresh menu item in the options menu; when false, onCreateOptionsMenu removes the
     * item.
     */
    private boolean                      needRefreshAction;
    private Playlist                     playlist;
    private TrackInfoLoader              playlistLoader;
    private SeekBar                      seekBar;
    private TextView                     currentTimeView;
    private TextView                     totalTimeView;
    private TextView                     trackTitleView;
    private ImageButton                  playButton;
    private ImageButton                  pauseButton;
    int trackIndex = -1;
    /**
     * -1 means no pending request. These two values carry the sound type request and the item
     * index across the rationale dialog, the settings screen and the permission result.
     */
    private int pendingPermissionRequest = -1;
    private int pendingItemIndex = -1;
    private PlayerType playerType = PlayerType.STREAM;
    private Toast toast = null;
    private int accentColor = 0xDFFFFFFF;
    private int iconColor = 0xDFFFFFFF;
    /**
     * Together they prevent a second bindService: onStart binds only when neither is set, and
     * onStop unbinds when either is set, covering a bind that has not connected yet.
     */
    private boolean serviceConnected = false;
    private boolean serviceBinding = false;
    private boolean ringtoneAllowed = false;
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;
    private boolean shareAllowed = true;
    private boolean showShareAction = true;
    private int rotation = -1;
    /**
     * Track index from the launching intent's "AutoPlayTrack" extra, -1 when none. It is consumed
     * by refreshList or onServiceConnected, whichever can play first.
     */
    private int autoPlayTrack = -1;

    /**
     * Expands the refresh item's action view when the menu exists. Otherwise it sets
     * startProgressWhenReady so the animation starts later. For example, a call from onCreate
     * comes before the menu is inflated and only sets the flag.
     */
    private void startRefreshAnimation()
    {
        boolean forceActivity = true;

        if (refreshMenuItem != null)
        {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            forceActivity = false;
        }

        startProgressWhenReady = forceActivity;
    }

    private void stopRefreshAnimation()
    {
        // Also clears startProgressWhenReady, so a later onCreateOptionsMenu does not restart an
        // animation that has already been stopped.
        if (refreshMenuItem != null)
        {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }

        startProgressWhenReady = false;
    }

    /**
     * Syncs the seek bar, times, title and play/pause buttons with the service. The seek bar is
     * looked up again on each call because onStop clears the cached reference.
     */
    private void updateControls()
    {
        seekBar = (SeekBar) findViewById(R.id.seekbar);

        if (seekBar == null)
        {
            return;
        }

        // With no service, or with the service playing another playlist, every control shows the
        // idle state, so controls never show another list's track.
        if ((audioService == null) || !isPlayingThisPlaylist())
        {
            seekBar.setEnabled(false);
            seekBar.setProgress(0);
            updatePlayPauseButtons(false);
            setCurrentTimeText("0:00");
            setTotalTimeText("0:00");
            setTrackTitle(getString(R.string.no_track));
            stopTitleBlink();

            RecyclerView           recycler = recyclerView;
            // Assumes onCreate has set recyclerView. notifyDataSetChanged makes every row redraw
            // against the current state.
            RecyclerView.Adapter adapter  = recycler.getAdapter();

            if (adapter != null)
            {
                adapter.notifyDataSetChanged();
            }

            return;
        }

        seekBar.setEnabled(true);

        if (audioService.hasTrack())
        {
            seekBar.setMax(audioService.getDuration());

            // Only replaces the title when no title view is cached or the status is empty or "no
            // track". A title set by a broadcast, such as an error text, survives until playTrack
            // or onStop clears trackTitleView.
            if ((trackTitleView == null) || (statusText == null) || statusText.equals(getString(R.string.no_track)))
            {
                String nowPlayingText = audioService.getNowPlayingText();
                setTrackTitle(nowPlayingText);
            }

            String timeText;
            // getPosition returns -1 when the position is unknown; that case shows 0:00 at the
            // start of the bar.
            int    seekPosition = audioService.getPosition();

            if (seekPosition != -1)
            {
                seekBar.setProgress(seekPosition);
                timeText = TimeFormatter.format(seekPosition);
            }
            else
            {
                seekBar.setProgress(0);
                timeText = "0:00";
            }

            setCurrentTimeText(timeText);

            int seekMax = audioService.getDuration();

            timeText = seekMax != -1 ? TimeFormatter.format(seekMax) : "0:00";

            setTotalTimeText(timeText);

            boolean isPlaying = audioService.isPlaying();

            // The progress loop runs only while playing. progressUpdater reposts itself every
            // second and stops once playback does.
            if (isPlaying)
            {
                seekBar.postDelayed(progressUpdater, 1000L);
            }
        }
        else
        {
            seekBar.setProgress(0);
        }

        // Replaces any earlier listener. Only user drags seek the service, and only when the
        // service plays this playlist; otherwise the drag moves just the time label.
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
            {
                if (fromUser && (audioService != null))
                {
                    if (isPlayingThisPlaylist())
                    {
                        audioService.seekTo(progress);
                    }

                    setCurrentTimeText(TimeFormatter.format(progress));
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) { }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) { }
        });

        updatePlayPauseButtons(audioService.isPlaying());
    }

    /**
     * The save intent carries only the file name. The playlist itself goes through the manager's
     * static current-playlist holder, so setCurrentPlaylist must run before startService.
     */
    private void savePlaylist()
    {
        Intent intent = new Intent("com.belnorex.bible.king.james.Audio177974.PlaylistManager.action.SAVE", null, this, Audio177974_PlaylistManager.class);

        intent.putExtra("com.belnorex.bible.king.james.PlaylistManager.extra.FILENAME", "Audio177974_playlist.json");

        Audio177974_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    private RepeatMode readSavedRepeatMode()
    {
        SharedPreferences prefs      = getPrefs();
        // A missing key gives OFF. A stored string that is not a RepeatMode name makes valueOf
        // throw IllegalArgumentException. The result is null only when no preferences object is
        // available.
        RepeatMode        repeatMode = prefs != null ? RepeatMode.valueOf(prefs.getString("REPEAT_MODE", RepeatMode.OFF.name())) : null;

        return repeatMode;
    }

    private ShuffleMode readSavedShuffleMode()
    {
        SharedPreferences prefs    = getPrefs();
        // Same scheme as readSavedRepeatMode, with a default of SEQUENTIAL under the
        // "PLAYLIST_MODE" key.
        ShuffleMode       shuffleMode = prefs != null ? ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", ShuffleMode.SEQUENTIAL.name())) : null;

        return shuffleMode;
    }

    /**
     * Forces the time view back to VISIBLE, so stopping during an invisible blink phase does not
     * leave the current time hidden.
     */
    private void stopTitleBlink()
    {
        if ((titleBlinker != null) && (currentTimeView != null))
        {
            titleBlinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    private void startTitleBlink()
    {
        if (titleBlinker != null)
        {
            titleBlinker.start();
        }
    }

    /**
     * Builds the share and now-playing text: "title (artist, album, year)" with empty parts
     * skipped, the uri appended for remote items, and the uri alone when there is no title. For
     * example, title "Intro", artist "Choir" and album "Vol 1" give "Intro (Choir, Vol 1)". The
     * result is always wrapped in the listening_to string, so a null item still gives that string
     * with empty text.
     */
    private String getNowPlayingText(AudioItem item)
    {
        String nowPlayingText = "";

        if (item != null)
        {
            String text   = "";
            String title  = item.title;

            if ((title != null) && (title.length() > 0))
            {
                String artist     = item.artist;
                String album      = item.album;
                String year       = item.year;
                boolean hasArtist = (artist != null) && (artist.length() > 0);
                boolean hasAlbum  = (album != null) && (album.length() > 0);
                boolean hasYear   = (year != null) && (year.length() > 0);

                // Parentheses are added only when at least one of artist, album or year is
                // present; a bare title stays unadorned.
                if (hasArtist || hasAlbum || hasYear)
                {
                    text += title + " (";

                    if (hasArtist)
                    {
                        text += artist;

                        if (hasAlbum)
                        {
                            text += ", " + album;
                        }

                        if (hasYear)
                        {
                            text += ", " + year;
                        }
                    }
                    else
                    {
                        if (hasAlbum)
                        {
                            text += album;

                            if (hasYear)
                            {
                                text += ", " + year;
                            }
                        }
                        else if (hasYear)
                        {
                            text += year;
                        }
                    }

                    text += ")";
                }
                else
                {
                    text += item.title;
                }

                // Remote items also get their uri, separated by a space when text precedes it.
                if (item.isRemote())
                {
                    text += (text.length() > 0 ? " " : "") + item.uri;
                }
            }
            else
            {
                // Without a title the uri is the only text; with neither, the listening_to string
                // wraps an empty value.
                String uri = item.uri;

                if ((uri != null) && (uri.length() > 0))
                {
                    text += item.uri;
                }
            }

            nowPlayingText = text;
        }

        return getString(R.string.listening_to, nowPlayingText);
    }

    /**
     * Asks the manager to load the saved JSON no older than maxAgeMilliSecs. The outcome comes
     * back as PLAYLIST_LOADED, which adopts the list, or PLAYLIST_NOT_LOADED, which starts an
     * expansion.
     */
    private void loadPlaylist(long maxAgeMilliSecs)
    {
        Intent intent = new Intent("com.belnorex.bible.king.james.Audio177974.PlaylistManager.action.LOAD", null, this, Audio177974_PlaylistManager.class);

        intent.putExtra("com.belnorex.bible.king.james.PlaylistManager.extra.FILENAME", "Audio177974_playlist.json");
        intent.putExtra("com.belnorex.bible.king.james.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMilliSecs);
        startService(intent);
    }

    /**
     * Final step of a track-info lookup. It clears the task and pending item right away, so
     * onSaveInstanceState no longer stores a pending lookup. The dialog work is posted to the
     * activity handler and so runs on the main thread, whatever thread called it.
     */
    void showTrackInfo(final AudioItem item, final TrackMetadata2 metadata)
    {
        trackInfoTask = null;
        trackInfoItem = null;

        Handler handler = this.handler;

        if (handler == null)
        {
            return;
        }

        handler.post(new Runnable() {
            @Override
            public void run()
            {
                String title;
                String shoutcast;

                // Closes the "getting info" progress dialog before the result dialog opens.
                removeDialog(TRACK_INFO_PROGRESS_DIALOG);

                // TrackMetadata2.empty() is compared by reference. Any other metadata adds the
                // song title below the item title, for example "Radio" + two line separators +
                // "Song".
                if ((metadata != null) && (metadata != TrackMetadata2.empty()))
                {
                    String lineSeparator = System.getProperty("line.separator");

                    if (metadata.getSongTitle().length() > 0)
                    {
                        title = item.title + lineSeparator + lineSeparator + metadata.getSongTitle();
                    }
                    else
                    {
                        title = item.title;
                    }

                    // A nonzero status selects the online text. The listener, peak, max and
                    // bitrate lines are joined with the platform line separator.
                    String msgText = getString(metadata.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline);
                    String currListenersText = getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners);
                    String peakListenersText = getString(R.string.metadata_peak_listeners, metadata.peakListeners);
                    String maxListenersText  = getString(R.string.metadata_max_listeners, metadata.maxListeners);
                    String bitrateText = getString(R.string.metadata_bitrate, metadata.bitrate);

                    shoutcast = msgText + lineSeparator + currListenersText + lineSeparator +
                                peakListenersText + lineSeparator + maxListenersText + lineSeparator +
                                bitrateText;
                }
                else
                {
                    title = item.title;
                    shoutcast = "";
                }

                trackInfoTitle = title;
                trackInfoShoutcast = shoutcast;
                // Artist, album and year are cleared so onPrepareDialog hides those rows; only the
                // title, the metadata block and the description can show.
                trackInfoArtist = "";
                trackInfoAlbum = "";
                trackInfoYear = "";
                trackInfoDescription = item.description;
                trackInfoScrollY = 0;
                // Must be set before showDialog, because onPrepareDialog fills the view only while
                // showingTrackInfo is true.
                showingTrackInfo = true;
                showDialog(TRACK_INFO_DIALOG);

                String label;

                // The analytics label depends on whether the item's uri passes isNewHtml.
                if (isNewHtml(item.uri))
                {
                    label = "Valid 7.html";
                }
                else
                {
                    label = "Invalid 7.html";
                }

                Analytics.logEvent("Audio", "Show Track Info", label);
            }
        });
    }

    /**
     * Ends the lookup: nothing runs or is pending any more.
     */
    static void clearTrackInfo(Audio177974 activity)
    {
        // After this, onSaveInstanceState stores no "GettingTrackInfo", so a recreated activity
        // does not restart the lookup.
        activity.trackInfoTask = null;
        activity.trackInfoItem = null;
    }

    static void refreshTrackInfo(Audio177974 activity)
    {
        // onPrepareDialog scrolls the description to trackInfoScrollY, so a value of 0 opens the
        // next dialog at the top.
        activity.trackInfoScrollY = 0;
    }

    /**
     * The info dialog is built afresh for the new info.
     */
    static void prepareTrackInfoDialog(Audio177974 activity)
    {
        // removeDialog drops the managed dialog, so the next showDialog calls onCreateDialog again
        // and inflates a new trackInfoView.
        activity.removeDialog(TRACK_INFO_DIALOG);
    }

    /**
     * SEQUENTIAL resets the drawable and uses iconColor. SHUFFLE keeps the current drawable and
     * tints it with accentColor. Any other mode falls back to the plain icon and returns before
     * the shared tint below.
     */
    private void updateShuffleIcon(ShuffleMode shuffleMode)
    {
        ImageButton button = (ImageButton) findViewById(R.id.indicator_shuffle);

        if (button != null)
        {
            int color;

            switch (shuffleMode)
            {
            case SEQUENTIAL:
                button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                color = iconColor;
                break;
            case SHUFFLE:
                color = accentColor;
                break;
            default:
                button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                button.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
                return;
            }

            button.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Applies the mode to both the activity's playlist and the service's playlist, then updates
     * the icon, the stored preference and, when given, a toast.
     */
    private void setShuffleMode(ShuffleMode shuffleMode, String toastMessage)
    {
        if (playlist != null)
        {
            playlist.shuffleMode = shuffleMode;

            if (shuffleMode == ShuffleMode.SHUFFLE)
            {
                playlist.shuffle();
            }
        }

        Playlist audioServicePlaylist = audioService != null ? audioService.getPlaylist() : null;

        if (audioServicePlaylist != null)
        {
            audioServicePlaylist.shuffleMode = shuffleMode;

            // The service's list is shuffled only when its order differs from the activity's list.
            // When both refer to one object, which onServiceConnected can arrange, the shuffle
            // done just above is not repeated.
            if ((shuffleMode == ShuffleMode.SHUFFLE) && ((playlist != null) ? (!audioServicePlaylist.hasSameOrder(playlist)) : true))
            {
                audioServicePlaylist.shuffle();
            }
        }

        updateShuffleIcon(shuffleMode);

        SharedPreferences prefs = getPrefs();

        if (prefs != null)
        {
            SharedPreferences.Editor prefsEditor = prefs.edit();

            if (prefsEditor != null)
            {
                prefsEditor.putString("PLAYLIST_MODE", shuffleMode.name());
                // commit writes synchronously, so a following getShuffleMode reads the new value
                // at once.
                prefsEditor.commit();
            }
        }

        // Menu callers pass null and get no toast; the shuffle button passes an on/off message.
        if ((toastMessage != null) && (toastMessage.length() > 0))
        {
            showToast(toastMessage);
        }
    }

    /**
     * ONE_TRACK and ALL_TRACKS are tinted with accentColor and differ by drawable. OFF and any
     * other value use the plain repeat icon tinted with iconColor.
     */
    private void updateRepeatIcon(RepeatMode repeatMode)
    {
        ImageView imageView = (ImageView) findViewById(R.id.indicator_repeat);

        if (imageView != null)
        {
            switch (repeatMode)
            {
            case OFF:
                imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                imageView.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
                break;
            case ONE_TRACK:
                imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                break;
            case ALL_TRACKS:
                imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                imageView.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                break;
            default:
                imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                imageView.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
                break;
            }
        }
    }

    /**
     * Pushes the mode to the service and the playlist, redraws the icon and persists the mode, so
     * getRepeatMode returns it afterwards.
     */
    private void setRepeatMode(RepeatMode repeatMode, String toastMessage)
    {
        if (audioService != null)
        {
            audioService.setRepeatMode(repeatMode);
        }

        if (playlist != null)
        {
            playlist.repeatMode = repeatMode;
        }

        updateRepeatIcon(repeatMode);

        SharedPreferences prefs = getPrefs();

        if (prefs != null)
        {
            SharedPreferences.Editor prefsEditor = prefs.edit();

            if (prefsEditor != null)
            {
                prefsEditor.putString("REPEAT_MODE", repeatMode.name());
                prefsEditor.commit();
            }
        }

        if ((toastMessage != null) && (toastMessage.length() > 0))
        {
            showToast(toastMessage);
        }
    }

    /**
     * One listener serves both buttons and switches on `which` to tell OK from Cancel. Dismissing
     * by back or an outside touch goes to cancelListener instead.
     */
    private void showConfirmDialog(String confirmMessage, final DialogInterface.OnClickListener positiveButtonListener,
                                               DialogInterface.OnCancelListener cancelListener)
    {
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(confirmMessage).setPositiveButton(android.R.string.ok, positiveButtonListener).setNegativeButton(
                android.R.string.cancel, positiveButtonListener).setOnCancelListener(cancelListener).create().show();
    }

    private void updatePlayPauseButtons(boolean isPlaying)
    {
        // The pause button shows only while playing this playlist; exactly one of play and pause
        // is visible after the call.
        boolean showPauseButton = isPlaying && isPlayingThisPlaylist();

        if (playButton == null)
        {
            playButton = (ImageButton) findViewById(R.id.play);
        }

        if (playButton != null)
        {
            if (showPauseButton)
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

        if (pauseButton != null)
        {
            if (showPauseButton)
            {
                pauseButton.setVisibility(View.VISIBLE);
            }
            else
            {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * The name is resolved to a path by the cache service. The result is false while the service
     * is unbound or the name is empty. CacheSyncTask calls this from its background thread.
     */
    private boolean cachedFileExists(String path)
    {
        return (audioCacheService != null) && (path != null) && (path.length() > 0)
               && new File(audioCacheService.getFilePath(path)).exists();
    }

    /**
     * True for any non-null value different from lastBadHtml, so while lastBadHtml is null every
     * non-null uri counts as new.
     */
    boolean isNewHtml(String htmlText)
    {
        boolean isNew = (htmlText != null) && !htmlText.equals(lastBadHtml);

        return isNew;
    }

    /**
     * The `type` argument carries the item index. If permission is already granted, the sound is
     * set at once and the pending values cleared. If a rationale is due, a confirm dialog comes
     * first. Otherwise permission is requested directly, and the result reaches
     * onRequestPermissionsResult.
     */
    private void requestStoragePermission(int what, int type)
    {
        pendingPermissionRequest = what;
        pendingItemIndex = type;

        if ((ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
             PackageManager.PERMISSION_GRANTED))
        {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
            {
                showConfirmDialog(getString(R.string.file_save_permission_request),
                                  new DialogInterface.OnClickListener() {
                                      @Override
                                      public void onClick(DialogInterface dialog, int which)
                                      {
                                          switch (which)
                                          {
                                          case DialogInterface.BUTTON_NEGATIVE:
                                              pendingPermissionRequest = -1;
                                              pendingItemIndex = -1;
                                              break;
                                          case DialogInterface.BUTTON_POSITIVE:
                                              // The stored request code is reused, so
                                              // onRequestPermissionsResult knows which sound type
                                              // to set.
                                              ActivityCompat.requestPermissions(Audio177974.this,
                                                      new String[]{ Manifest.permission.WRITE_EXTERNAL_STORAGE }, pendingPermissionRequest);
                                              break;
                                          default:
                                              pendingPermissionRequest = -1;
                                              pendingItemIndex = -1;
                                              break;
                                          }
                                      }
                                  }, new DialogInterface.OnCancelListener() {
                                      @Override
                                      public void onCancel(DialogInterface dialog)
                                      {
                                          pendingPermissionRequest = -1;
                                          pendingItemIndex = -1;
                                      }
                                  });
            }
            else
            {
                ActivityCompat.requestPermissions(this, new String[]{ Manifest.permission.WRITE_EXTERNAL_STORAGE }, what);
            }
        }
        else
        {
            // Codes other than the three sound requests do nothing here, but still clear the
            // pending values below.
            switch (what)
            {
            case REQUEST_SET_RINGTONE:
                setAsSound(type, RingtoneManager.TYPE_RINGTONE);
                break;
            case REQUEST_SET_NOTIFICATION_SOUND:
                setAsSound(type, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case REQUEST_SET_ALARM_SOUND:
                setAsSound(type, RingtoneManager.TYPE_ALARM);
                break;
            }

            pendingPermissionRequest = -1;
            pendingItemIndex = -1;
        }
    }

    /**
     * Takes over the current position of the audio service's playlist into the given playlist
     * and hands the playlist to the audio service.
     */
    private void applyServicePlaylist(Playlist newPlaylist)
    {
        // No-op without a service or a new playlist.
        if ((audioService == null) || (newPlaylist == null))
        {
            return;
        }

        Playlist audioServicePlaylist = audioService.getPlaylist();

        if (audioServicePlaylist != null)
        {
            Playlist.prepare();

            // When the service's list matches the activity's current one, no index is carried over
            // and only the player state is copied. A service list that is a different playlist
            // altogether makes the method return without handing anything over.
            if (!audioServicePlaylist.matches(playlist))
            {
                if (!audioServicePlaylist.isSamePlaylist(newPlaylist))
                {
                    return;
                }

                // The service's index is trusted when its item is the service's current item.
                // Otherwise the current item is looked up in the new list, first by identity and
                // then by uri. For example, service index -1 with the current item at position 5
                // of the new list gives 5.
                int playlistIndex = audioServicePlaylist.getCurrentIndex();

                if ((playlistIndex == -1) || !AudioItem.areSame(audioServicePlaylist.getItem(playlistIndex), audioService.getCurrentItem()))
                {
                    AudioItem audioServiceCurrentItem = audioService.getCurrentItem();

                    if (audioServiceCurrentItem != null)
                    {
                        playlistIndex = newPlaylist.indexOf(audioServiceCurrentItem);

                        if (playlistIndex == -1)
                        {
                            playlistIndex = newPlaylist.indexOfUri(audioServiceCurrentItem.uri);
                        }
                    }
                    else
                    {
                        playlistIndex = -1;
                    }
                }

                // An index not found in the new list (-1) leaves the new list's current index
                // unchanged.
                if (newPlaylist.isValidIndex(playlistIndex))
                {
                    newPlaylist.setCurrentIndex(playlistIndex);
                }
            }

            // Copies the service's state so rows and saveListPosition reflect what the service is
            // doing.
            newPlaylist.playerState = audioService.getState();
        }

        // Reached also when the service had no playlist, which then simply receives the new one.
        audioService.setPlaylist(newPlaylist);
        audioService.startIndex = 0;
    }

    /**
     * One Toast is reused, so quick repeated toggles replace the text instead of queueing several
     * toasts.
     */
    private void showToast(String toastMessage)
    {
        if ((toastMessage != null) && (toastMessage.length() > 0))
        {
            if (toast == null)
            {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }

            if (toast != null)
            {
                toast.setText(toastMessage);
                toast.show();
            }
        }
    }

    /**
     * Always asks first. OK opens the system write-settings screen for this package;
     * onActivityResult then continues with the storage step using the stored values. Cancel, back
     * or any other button clears them.
     */
    private void requestWriteSettingsPermission(int what, int type)
    {
        pendingPermissionRequest = what;
        pendingItemIndex = type;
        showConfirmDialog(getString(R.string.write_settings_permission_request),
                          new DialogInterface.OnClickListener() {
                              @Override
                              public void onClick(DialogInterface dialog, int which)
                              {
                                  switch (which)
                                  {
                                  case DialogInterface.BUTTON_NEGATIVE:
                                      pendingPermissionRequest = -1;
                                      pendingItemIndex = -1;
                                      break;
                                  case DialogInterface.BUTTON_POSITIVE:
                                      Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);

                                      // The package uri opens the settings page for this app only,
                                      // instead of the full list.
                                      intent.setData(Uri.parse("package:com.belnorex.bible.king.james"));
                                      startActivityForResult(intent, CAN_WRITE_SETTINGS_REQUEST);
                                      break;
                                  default:
                                      pendingPermissionRequest = -1;
                                      pendingItemIndex = -1;
                                      break;
                                  }
                              }
                          }, new DialogInterface.OnCancelListener() {
                              @Override
                              public void onCancel(DialogInterface dialog)
                              {
                                  pendingPermissionRequest = -1;
                                  pendingItemIndex = -1;
                              }
                          });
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

    /**
     * A color of -1 means take the toolbar theme's text color; if the theme has no style,
     * accentColor keeps its previous value. iconColor starts as the accent and becomes the theme's
     * secondary text color when a style exists. Accent goes to the playback buttons, title and
     * times; iconColor goes to the shuffle and repeat indicators.
     */
    private void applyThemeColors(int color)
    {
        Context themedContext;
        int     styleId;

        if (color == -1)
        {
            styleId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);

            if (styleId != 0)
            {
                themedContext = ThemeUtils.wrapTheme(this, styleId);
                color = this.accentColor = ThemeUtils.getTextColor(themedContext);
            }
        }
        else
        {
            this.accentColor = color;
        }

        this.iconColor = accentColor;

        styleId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);

        if (styleId != 0)
        {
            themedContext = ThemeUtils.wrapTheme(this, styleId);
            this.iconColor = ThemeUtils.getSecondaryTextColor(themedContext, accentColor);
        }

        int    colorRefId = R.id.play;
        ImageView imageView = (ImageView) findViewById(colorRefId);

        if (imageView != null)
        {
            imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        colorRefId = R.id.pause;
        imageView = (ImageView) findViewById(colorRefId);

        if (imageView != null)
        {
            imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        TextView textView = (TextView) findViewById(R.id.track_title);

        if (textView != null)
        {
            textView.setTextColor(accentColor);
        }

        textView = (TextView) findViewById(R.id.time_current);

        if (textView != null)
        {
            textView.setTextColor(accentColor);
        }

        colorRefId = R.id.prev;
        imageView = (ImageView) findViewById(colorRefId);

        if (imageView != null)
        {
            imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        colorRefId = R.id.next;
        imageView = (ImageView) findViewById(colorRefId);

        if (imageView != null)
        {
            imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        colorRefId = R.id.indicator_shuffle;
        imageView = (ImageView) findViewById(colorRefId);

        if (imageView != null)
        {
            imageView.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        }

        colorRefId = R.id.indicator_repeat;
        imageView = (ImageView) findViewById(colorRefId);

        if (imageView != null)
        {
            imageView.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        }

        textView = (TextView) findViewById(R.id.time_total);

        if (textView != null)
        {
            textView.setTextColor(accentColor);
        }
    }

    /**
     * Needs mounted external storage, a playlist and a valid item. Live streams are refused, and
     * ringtones are refused on devices without telephony. Otherwise SetRingtoneService gets the
     * item, the playlist folder and the RingtoneManager type.
     */
    private void setAsSound(int itemIndex, int ringtoneType)
    {
        if (isExternalStorageMounted())
        {
            Playlist playlist    = this.playlist;

            if (playlist == null)
            {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                return;
            }

            // An index outside the playlist yields a null item and the "could not get selected
            // item" toast.
            boolean  isPlayable = playlist.isValidIndex(itemIndex);
            AudioItem item = isPlayable ? playlist.getItem(itemIndex) : null;

            if (item != null)
            {
                if (item.type.isLiveStream())
                {
                    String format = getSoundTypeName(ringtoneType);
                    String msgText = getString(R.string.unable_to_set_live_stream, format);

                    Toast.makeText(this, msgText, Toast.LENGTH_LONG).show();
                }
                else if (!hasPhoneService() && (ringtoneType == RingtoneManager.TYPE_RINGTONE))
                {
                    Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                }
                else
                {
                    Intent intent = new Intent(this, SetRingtoneService.class);

                    intent.putExtra("com.belnorex.bible.king.james.SetRingtoneService.AUDIO_ITEM", item);
                    intent.putExtra("com.belnorex.bible.king.james.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    intent.putExtra("com.belnorex.bible.king.james.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                    startService(intent);
                }
            }
            else
            {
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            }
        }
        else
        {
            String format = getSoundTypeName(ringtoneType);
            String msgText = getString(R.string.unable_to_set_no_external_storage, format);

            Toast.makeText(this, msgText, Toast.LENGTH_LONG).show();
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

    /**
     * Marks the track as current, hands the whole playlist to the service and sends a play intent
     * with the index. startService keeps playback going beyond the bind. With no service bound,
     * only the current index moves.
     */
    private void playTrack(int trackIndex)
    {
        if (playlist != null)
        {
            playlist.setCurrentIndex(trackIndex);
        }

        AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
        // Assumes recyclerView exists; the item is read through the adapter only to check that the
        // index resolves.
        AudioItem item = adapter != null ? adapter.getItem(trackIndex) : null;

        if ((item != null) && (audioService != null))
        {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            audioService.setAutoResume(false);

            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());

            intent.putExtra("com.belnorex.bible.king.james.extra.TRACK_INDEX", trackIndex);

            startService(intent);

            // Forces updateControls to rewrite the title from the service instead of keeping the
            // previous track's text.
            trackTitleView = null;

            // Not connected yet: binding makes onServiceConnected run updateControls. Connected:
            // updateControls runs right away.
            if (!serviceConnected)
            {
                serviceBinding = true;
                bindService(intent, audioServiceConnection, BIND_AUTO_CREATE);
            }
            else
            {
                updateControls();
            }
        }
    }

    private void setTrackTitle(String titleText)
    {
        // statusText keeps the latest title even when the view is missing; it is saved and
        // restored with the instance state and checked against "no track".
        statusText = titleText;

        if (trackTitleView == null)
        {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }

        if (null != trackTitleView)
        {
            trackTitleView.setText(titleText);
        }
    }

    /**
     * Throws IllegalArgumentException for any type other than ringtone, notification or alarm;
     * callers pass only these three.
     */
    private String getSoundTypeName(int soundType)
    {
        String soundTypeName;

        switch (soundType)
        {
        case RingtoneManager.TYPE_RINGTONE:
            soundTypeName = getString(R.string.ringtone);
            break;
        case RingtoneManager.TYPE_NOTIFICATION:
            soundTypeName = getString(R.string.notification_sound);
            break;
        case RingtoneManager.TYPE_ALARM:
            soundTypeName = getString(R.string.alarm_sound);
            break;
        default:
            throw new IllegalArgumentException("Invalid type: " + soundType);
        }

        return soundTypeName;
    }

    private static String getEventName()
    {
        String className = "Audio";
        // Returns "audio_event"; callers call it and discard the result.
        return className.toLowerCase() + "_event";
    }

    /**
     * Publishes a playlist holding only id, modes and owner through the static holder. The intent
     * carries the resource array ids from which the manager builds the tracks, then saves them.
     * Completion arrives as PLAYLIST_EXPANDED, failure as ERROR; both stop the refresh animation
     * started at the end.
     */
    private void expandPlaylist()
    {
        Intent intent = new Intent("com.belnorex.bible.king.james.Audio177974.PlaylistManager.action.EXPAND", null,
                                   getApplicationContext(), Audio177974_PlaylistManager.class);
        PlaylistExpander expander = new PlaylistExpander(this);

        expander.id = "Audio177974/playlist_102";
        expander.expandMode = ExpandMode.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.ownerClass = getClass().getName();
        Audio177974_PlaylistManager.setCurrentPlaylist(expander.build());

        intent.putExtra("com.belnorex.bible.king.james.PlaylistManager.extra.FILES_RES_ID", R.array.Audio177974_track_files);
        intent.putExtra("com.belnorex.bible.king.james.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio177974_track_titles);
        intent.putExtra("com.belnorex.bible.king.james.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio177974_track_descriptions);
        intent.putExtra("com.belnorex.bible.king.james.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio177974_track_types);
        intent.putExtra("com.belnorex.bible.king.james.PlaylistManager.extra.FILENAME", "Audio177974_playlist.json");
        intent.putExtra("com.belnorex.bible.king.james.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        startRefreshAnimation();
    }

    /**
     * Creates the adapter on the first call and afterwards only swaps its playlist, then restores
     * the scroll position. Auto-play runs only once a service is bound.
     */
    private void refreshList()
    {
        if (recyclerView == null)
        {
            return;
        }

        if (recyclerView.getAdapter() == null)
        {
            recyclerView.setAdapter(new AudioListAdapter(this, this, this, playlist, R.layout.audio_list_row_audio177974));
        }
        else
        {
            AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();

            if (adapter != null)
            {
                adapter.setPlaylist(playlist);
            }
        }

        restoreListPosition();

        if ((playlist != null) && (audioService != null))
        {
            // A pending autoPlayTrack is consumed even when nothing plays. Playback starts only if
            // the service is stopped, or paused on a different playlist, so a paused track of this
            // list is not restarted.
            if (autoPlayTrack >= 0)
            {
                boolean match = playlist.isSamePlaylist(audioService.getPlaylist());

                if (audioService.isStopped() || (audioService.isPaused() && !match))
                {
                    playTrack(autoPlayTrack);
                }

                autoPlayTrack = -1;
            }
            else
            {
                // Without an autoPlayTrack, track 0 plays only when autoPlayFirst is set, with the
                // same stopped-or-paused-elsewhere rule.
                if (!autoPlayFirst)
                {
                    return;
                }

                boolean match = playlist.isSamePlaylist(audioService.getPlaylist());

                if (audioService.isStopped() || (audioService.isPaused() && !match))
                {
                    playTrack(0);
                }
            }

            // Cleared in both branches, so a first-track auto-play happens at most once after it
            // is set.
            autoPlayFirst = false;
        }
    }

    private void resetSeekBar()
    {
        if (seekBar == null)
        {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }

        if (seekBar != null)
        {
            seekBar.setProgress(0);
        }

        setCurrentTimeText("0:00");
    }

    /**
     * Shared preference file for repeat and shuffle modes. It is separate from getPreferences,
     * which holds this activity's list position.
     */
    private SharedPreferences getPrefs()
    {
        return getSharedPreferences("com.belnorex.bible.king.james.AudioActivity", MODE_PRIVATE);
    }

    /**
     * The stored mode wins. The playlist, service and OFF fallbacks apply only when
     * readSavedRepeatMode returns null, that is, when no preferences object is available.
     */
    private RepeatMode getRepeatMode()
    {
        RepeatMode repeatMode = readSavedRepeatMode();

        if (repeatMode == null)
        {
            if (playlist != null)
            {
                repeatMode = playlist.repeatMode;
            }
            else if (audioService != null)
            {
                repeatMode = audioService.getRepeatMode();
            }
            else
            {
                repeatMode = RepeatMode.OFF;
            }
        }

        return repeatMode;
    }

    /**
     * Same order as getRepeatMode: stored value, then playlist, then service, then SEQUENTIAL.
     */
    private ShuffleMode getShuffleMode()
    {
        ShuffleMode shuffleMode = readSavedShuffleMode();

        if (shuffleMode == null)
        {
            if (playlist != null)
            {
                shuffleMode = playlist.shuffleMode;
            }
            else if (audioService != null)
            {
                shuffleMode = audioService.getShuffleMode();
            }
            else
            {
                shuffleMode = ShuffleMode.SEQUENTIAL;
            }
        }

        return shuffleMode;
    }

    private void restoreListPosition()
    {
        // The position is restored from this activity's own preferences, defaulting to the top
        // row, 0.
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);

        if (prefs != null)
        {
            int listIndex = prefs.getInt("listIndex", 0);

            if (layoutManager != null)
            {
                layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    private void saveListPosition()
    {
        if (layoutManager != null)
        {
            // findFirstCompletelyVisibleItemPosition returns -1 when no row is fully visible, for
            // example while a tall row fills the screen; that case saves 0.
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();

            if (listIndex == -1)
            {
                listIndex = 0;
            }

            SharedPreferences prefs = getPreferences(MODE_PRIVATE);

            if (prefs != null)
            {
                SharedPreferences.Editor prefsEditor = prefs.edit();

                if (prefsEditor != null)
                {
                    prefsEditor.putInt("listIndex", listIndex);

                    // Player state and current track are saved only while a playlist exists; the
                    // list index is saved even without one.
                    if (playlist != null)
                    {
                        prefsEditor.putString("playerState", playlist.playerState.name());
                        prefsEditor.putInt("currentTrack", playlist.getCurrentIndex());
                    }

                    prefsEditor.commit();
                }
            }
        }
    }

    private void updateModeIcons()
    {
        updateShuffleIcon(getShuffleMode());
        updateRepeatIcon(getRepeatMode());
    }

    /**
     * The gate for most UI updates and commands: true only when a service is bound and its
     * playlist is the same playlist as the activity's.
     */
    private boolean isPlayingThisPlaylist()
    {
        return (audioService != null) && (playlist != null) && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    private boolean canWriteSettings()
    {
        // Write-settings permission exists only from API 23 (M); older versions always count as
        // allowed.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite(this) : true;
    }

    private boolean hasPhoneService()
    {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);

        // A missing TelephonyManager counts as having phone service; only PHONE_TYPE_NONE counts
        // as none.
        return (telephonyManager == null) || (telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    private static boolean isExternalStorageMounted()
    {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * A toolbar color of -1 leaves the controls background untouched. The icon color goes to
     * applyThemeColors, where -1 means use the theme's text color.
     */
    @Override
    protected final void applyColors(int toolbarColor, int iconColor)
    {
        if (toolbarColor != -1)
        {
            this.musicControlsColor = toolbarColor;

            LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);

            if (musicControls != null)
            {
                musicControls.setBackgroundColor(musicControlsColor);
            }
        }

        applyThemeColors(iconColor);
    }

    @Override
    public final void onCreateItemContextMenu(ContextMenu contextMenu, int position)
    {
        Playlist playlist = this.playlist;

        // Invalid positions get no menu at all. Every added item uses the position as its id, and
        // the ringtone entry also needs telephony.
        if ((playlist == null) || !playlist.isValidIndex(position))
        {
            return;
        }

        AudioItem item = playlist.getItem(position);

        if (item != null)
        {
            contextMenu.setHeaderTitle(item.title);
            contextMenu.add(TRACK_INFO_MENU_ITEM_GROUP_ID, position, 0, R.string.audio_context_menu_track_info);
        }
        else
        {
            contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
        }

        if (ringtoneAllowed && hasPhoneService())
        {
            contextMenu.add(RINGTONE_MENU_ITEM_GROUP_ID, position, 0, R.string.audio_context_menu_ringtone);
        }

        if (notificationAllowed)
        {
            contextMenu.add(NOTIFICATION_SOUND_MENU_ITEM_GROUP_ID, position, 0, R.string.audio_context_menu_notification_sound);
        }

        if (alarmAllowed)
        {
            contextMenu.add(ALARM_SOUND_MENU_ITEM_GROUP_ID, position, 0, R.string.audio_context_menu_alarm_sound);
        }

        if (shareAllowed)
        {
            contextMenu.add(SHARE_MENU_ITEM_GROUP_ID, position, 0, R.string.audio_context_menu_share);
        }
    }

    @Override
    public final String[] getActivityClasses()
    {
        Resources resources = getResources();
        String[]  classes   = resources.getStringArray(R.array.activity_000_classes);

        return classes;
    }

    @Override
    protected final String getActivityType()
    {
        return "Audio";
    }

    @Override
    public final void onItemClick(int position)
    {
        // Negative positions, such as a row without an adapter position, are ignored.
        if (position < 0)
        {
            return;
        }

        playTrack(position);
        getEventName();
        getString(R.string.Audio177974_activity_title);
        Analytics.trackEvent("Audio", "Play", "Audio177974");
    }

    @Override
    protected final String getActivityTitle()
    {
        String title = getString(R.string.Audio177974_activity_title);

        return title;
    }

    @Override
    protected final boolean checkAccess()
    {
        // Access is decided by the shared helper with the "none" argument.
        return adHelper.isEnabled(this, "none");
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

        LinearLayout adLayout = (LinearLayout)findViewById(R.id.contentAdLayout);

        AdManager.loadContentAd(this, adLayout);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        switch (requestCode)
        {
        // Back from the write-settings screen. If writing is now allowed, the flow continues to
        // the storage permission with the stored request and item; otherwise the pending values
        // are dropped.
        case CAN_WRITE_SETTINGS_REQUEST:
        {
            if (canWriteSettings())
            {
                if ((pendingPermissionRequest != -1) && (pendingItemIndex != -1))
                {
                    requestStoragePermission(pendingPermissionRequest, pendingItemIndex);
                }
            }
            else
            {
                pendingPermissionRequest = -1;
                pendingItemIndex = -1;
            }

            break;
        }
        default:
        {
            break;
        }
        }

        // Every request code, including the one handled here, is also passed to the base class.
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    /**
     * Handles the control buttons. prev and next move the service only while it plays this
     * playlist; otherwise they only move the list's current index and redraw rows, without
     * starting playback. The repeat button cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF.
     */
    @Override
    public void onClick(View view)
    {
        if (view == null)
        {
            return;
        }

        switch (view.getId())
        {
        case R.id.play:
        {
            if (audioService != null)
            {
                Intent intent;

                // Pressing play always hands the activity's playlist to the service first, so play
                // switches the service to this list if it held another.
                audioService.setPlaylist(playlist);
                audioService.startIndex = 0;

                intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                // Plays the list's current index, or 0 when there is no playlist.
                intent.putExtra("com.belnorex.bible.king.james.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                intent.putExtra("com.belnorex.bible.king.james.extra.PLAYER_TYPE", 0);
                startService(intent);
                getEventName();
                getString(R.string.Audio177974_activity_title);
                Analytics.trackEvent("Audio", "Play", "Audio177974");
            }

            break;
        }
        case R.id.pause:
        {
            if (audioService != null)
            {
                Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());

                startService(intent);
            }

            break;
        }
        case R.id.stop:
        {
            if (audioService != null)
            {
                Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());

                startService(intent);
            }

            break;
        }
        case R.id.prev:
        {
            if (isPlayingThisPlaylist())
            {
                Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());

                startService(intent);
            }
            else if (playlist != null)
            {
                playlist.previous();

                RecyclerView.Adapter adapter = recyclerView.getAdapter();

                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
            else
            {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }

            break;
        }
        case R.id.next:
        {
            if (isPlayingThisPlaylist())
            {
                Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());

                startService(intent);
            }
            else if (playlist != null)
            {
                playlist.next(AdvanceReason.MANUAL);

                RecyclerView.Adapter adapter = recyclerView.getAdapter();

                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
            else
            {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }

            break;
        }
        case R.id.indicator_shuffle:
        {
            // Toggles between the two modes only; anything other than SEQUENTIAL switches back to
            // SEQUENTIAL.
            ShuffleMode shuffleMode = getShuffleMode();

            if (shuffleMode == ShuffleMode.SEQUENTIAL)
            {
                setShuffleMode(ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            }
            else
            {
                setShuffleMode(ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }

            break;
        }
        case R.id.indicator_repeat:
        {
            RepeatMode repeatMode = getRepeatMode();

            switch (repeatMode)
            {
            case ALL_TRACKS:
            {
                setRepeatMode(RepeatMode.OFF, getString(R.string.repeat_is_off));
                break;
            }
            case OFF:
            {
                setRepeatMode(RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                break;
            }
            case ONE_TRACK:
            {
                setRepeatMode(RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                break;
            }
            }

            break;
        }
        }
    }

    /**
     * Context menu dispatch. The item id is the playlist position and the group picks the action;
     * items without an id go to the base class.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        int id = item.getItemId();

        if (id == View.NO_ID)
        {
            return super.onContextItemSelected(item);
        }

        boolean isHandled = true;
        int     groupId = item.getGroupId();
        Intent downloadIntent;

        switch (groupId)
        {
        case AUTOPLAY_DOWNLOAD_MENU_ITEM_GROUP_ID:
        {
            if (playlist != null)
            {
                AudioItem audioItem = playlist.getItem(id);

                // Only downloadable, non-live items can be downloaded.
                if ((audioItem != null) && audioItem.isDownloadable() && !audioItem.type.isLiveStream())
                {
                    // A fresh request code from IdGenerator keeps this PendingIntent distinct.
                    // Otherwise PendingIntents with equal intents and an equal code would be
                    // reused and keep their old extras.
                    int requestCode = IdGenerator.next();
                    Playlist plist = playlist;
                    // The item's title is sent as the TITLE extra only when non-empty.
                    String title = audioItem.title;
                    Intent playIntent = new Intent("com.belnorex.bible.king.james.audio.action.PLAY", null, this, AudioService.class);

                    playIntent.putExtra("com.belnorex.bible.king.james.extra.TRACK_INDEX", id);
                    playIntent.putExtra("com.belnorex.bible.king.james.extra.PLAYER_TYPE", 0);

                    if (plist != null)
                        playIntent.putExtra("com.belnorex.bible.king.james.extra.PLAYLIST_ID", plist.id);

                    playIntent.putExtra("com.belnorex.bible.king.james.extra.PLAYLIST_MANAGER_PREFIX", Audio177974_PlaylistManager.getKeyPrefix());

                    if ((title != null) && !title.isEmpty())
                        playIntent.putExtra("com.belnorex.bible.king.james.extra.TITLE", title);

                    // The play intent carries a PendingIntent for reloading this playlist's JSON,
                    // so the play request can bring its playlist along when it fires later.
                    Intent loadIntent = Audio177974_PlaylistManager.createLoadIntent(this, "Audio177974_playlist.json");

                    playIntent.putExtra("com.belnorex.bible.king.james.extra.PLAYLIST_LOAD_INTENT",
                                        PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));

                    PendingIntent autoPlayIntent = PendingIntent.getService(this, requestCode, playIntent, 0);

                    if (autoPlayIntent != null)
                    {
                        // The bound cache service is used directly; when it is not bound, a
                        // DOWNLOAD intent with the autoplay PendingIntent starts the service
                        // instead.
                        if (audioCacheService != null)
                        {
                            audioCacheService.startDownload(audioItem.uri, false, true, autoPlayIntent);
                        }
                        else
                        {
                            downloadIntent = new Intent("com.belnorex.bible.king.james.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(),
                                                        AudioCacheService.class);

                            downloadIntent.putExtra("com.belnorex.bible.king.james.extra.FROM_URI", audioItem.uri);
                            downloadIntent.putExtra("com.belnorex.bible.king.james.extra.AUTOPLAY", true);
                            downloadIntent.putExtra("com.belnorex.bible.king.james.extra.AUTOPLAY_INTENT", autoPlayIntent);
                            startService(downloadIntent);
                        }

                        getEventName();
                        getString(R.string.Audio177974_activity_title);
                        Analytics.trackEvent("Audio", "Play", "Audio177974");
                    }
                    else
                    {
                        Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                    }
                }
            }

            break;
        }
        // Same conditions as the autoplay download, but without autoplay.
        case OFFLINE_DOWNLOAD_MENU_ITEM_GROUP_ID:
        {
            if (playlist != null)
            {
                AudioItem audioItem = playlist.getItem(id);

                if ((audioItem != null) && audioItem.isDownloadable() && !audioItem.type.isLiveStream())
                {
                    if (audioCacheService != null)
                    {
                        audioCacheService.download(audioItem.uri);
                    }
                    else
                    {
                        downloadIntent = new Intent("com.belnorex.bible.king.james.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(),
                                                    AudioCacheService.class);

                        downloadIntent.putExtra("com.belnorex.bible.king.james.extra.FROM_URI", audioItem.uri);
                        downloadIntent.putExtra("com.belnorex.bible.king.james.extra.AUTOPLAY", false);
                        startService(downloadIntent);
                    }
                }
            }

            break;
        }
        // Deletion goes through the bound service, or through a DELETE intent when it is not
        // bound.
        case DELETE_MENU_ITEM_GROUP_ID:
        {
            if (playlist != null)
            {
                AudioItem audioItem = playlist.getItem(id);

                if (audioItem != null)
                {
                    if (audioCacheService != null)
                    {
                        audioCacheService.deleteItem(audioItem.uri);
                    }
                    else
                    {
                        downloadIntent = new Intent("com.belnorex.bible.king.james.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);

                        downloadIntent.putExtra("com.belnorex.bible.king.james.extra.FROM_URI", audioItem.uri);
                        startService(downloadIntent);
                    }
                }
            }

            break;
        }
        case CANCEL_MENU_ITEM_GROUP_ID:
        {
            // Cancelling needs the bound cache service; without it the item is left alone.
            if ((playlist != null) && (audioCacheService != null))
            {
                AudioItem audioItem = playlist.getItem(id);

                if (audioItem != null)
                {
                    audioCacheService.cancelDownload(audioItem.uri);
                }
            }

            break;
        }
        // Both groups just play the track at the position.
        case PLAY_MENU_ITEM_GROUP_ID:
        case DOWNLOAD_MENU_ITEM_GROUP_ID:
        {
            playTrack(id);
            getEventName();
            getString(R.string.Audio177974_activity_title);
            Analytics.trackEvent("Audio", "Play", "Audio177974");
            break;
        }
        case PAUSE_MENU_ITEM_GROUP_ID:
        {
            // Pause and stop act only on the service's current track of this playlist; for other
            // rows they do nothing.
            if (isPlayingThisPlaylist() && playlist.isCurrentIndex(id))
            {
                audioService.startIndex = 0;
                audioService.setAutoResume(false);

                Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());

                startService(intent);
            }

            break;
        }
        case STOP_MENU_ITEM_GROUP_ID:
        {
            if (isPlayingThisPlaylist() && playlist.isCurrentIndex(id))
            {
                audioService.startIndex = 0;
                audioService.setAutoResume(false);

                Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());

                startService(intent);
            }

            break;
        }
        case SEEK_TO_BEGINNING_MENU_ITEM_GROUP_ID:
        {
            if ((audioService != null) && (playlist != null))
            {
                boolean refresh = false;

                // On the playing track this also seeks the service to 0. On any row the cache
                // service's size for the item is set to 0, and the rows redraw when something
                // changed.
                if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(id))
                {
                    audioService.startIndex = 0;
                    audioService.setAutoResume(false);
                    audioService.seekTo(0);

                    if (audioCacheService != null)
                    {
                        audioCacheService.setItemSize(playlist.getUri(id), 0);
                    }

                    refresh = true;
                }
                else if (audioCacheService != null)
                {
                    audioCacheService.setItemSize(playlist.getUri(id), 0);
                    refresh = true;
                }

                if (refresh)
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
        case SHARE_MENU_ITEM_GROUP_ID:
        {
            if (shareAllowed)
            {
                Intent intent = null;
                int    errorStringId;

                if (playlist != null)
                {
                    AudioItem audioItem = playlist.getItem(id);

                    if (audioItem != null)
                    {
                        // The share text is built for the selected row, not for the playing track.
                        String nowPlayingText = getNowPlayingText(audioItem);

                        if (nowPlayingText.length() == 0)
                        {
                            nowPlayingText = AdGate.getTitle(this, trackIndex);
                            nowPlayingText = getString(R.string.listening_to, nowPlayingText);
                        }

                        intent = new Intent(Intent.ACTION_SEND);
                        intent.setType("text/plain");
                        intent.putExtra(Intent.EXTRA_TEXT, nowPlayingText);
                    }
                    else
                    {
                        errorStringId = R.string.error_could_not_get_selected_item;

                        Toast.makeText(this, errorStringId, Toast.LENGTH_LONG).show();
                    }
                }
                else
                {
                    errorStringId = R.string.error_no_playlist;

                    Toast.makeText(this, errorStringId, Toast.LENGTH_LONG).show();
                }

                if (intent != null)
                {
                    startActivity(intent);
                }
            }

            break;
        }
        case RINGTONE_MENU_ITEM_GROUP_ID:
        {
            // The ringtone, notification and alarm groups share one chain: write-settings
            // permission when needed, then storage permission, then setAsSound.
            if (ringtoneAllowed)
            {
                if (canWriteSettings())
                {
                    requestStoragePermission(REQUEST_SET_RINGTONE, id);
                }
                else
                {
                    requestWriteSettingsPermission(REQUEST_SET_RINGTONE, id);
                }
            }

            break;
        }
        case NOTIFICATION_SOUND_MENU_ITEM_GROUP_ID:
        {
            if (notificationAllowed)
            {
                if (canWriteSettings())
                {
                    requestStoragePermission(REQUEST_SET_NOTIFICATION_SOUND, id);
                }
                else
                {
                    requestWriteSettingsPermission(REQUEST_SET_NOTIFICATION_SOUND, id);
                }
            }

            break;
        }
        case ALARM_SOUND_MENU_ITEM_GROUP_ID:
        {
            if (alarmAllowed)
            {
                if (canWriteSettings())
                {
                    requestStoragePermission(REQUEST_SET_ALARM_SOUND, id);
                }
                else
                {
                    requestWriteSettingsPermission(REQUEST_SET_ALARM_SOUND, id);
                }
            }

            break;
        }
        case TRACK_INFO_MENU_ITEM_GROUP_ID:
        {
            if (playlist != null)
            {
                AudioItem audioItem = playlist.getItem(id);

                if (audioItem != null)
                {
                    // The pending item is set before showDialog, because onPrepareDialog of the
                    // progress dialog starts the lookup for trackInfoItem.
                    trackInfoItem = audioItem;
                    showDialog(TRACK_INFO_PROGRESS_DIALOG);
                }
            }

            break;
        }
        default:
        {
            isHandled = super.onContextItemSelected(item);
            break;
        }
        }

        return isHandled;
    }

    /**
     * Wires the controls, restores dialog and title state, then chooses how the playlist is
     * obtained: loaded by the manager, built directly, or awaited from a manager that is already
     * busy.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        broadcastManager = LocalBroadcastManager.getInstance(this);
        setActivityTitle(R.string.Audio177974_activity_title);

        ViewStub musicControlsStub = (ViewStub) findViewById(R.id.music_controls);

        if (musicControlsStub != null)
        {
            musicControlsStub.setLayoutResource(R.layout.music_controls);
            // NO_ID makes the inflated root keep the id from its own layout instead of taking one
            // from the stub.
            musicControlsStub.setInflatedId(View.NO_ID);

            View inflatedView = musicControlsStub.inflate();

            if (inflatedView == null)
            {
                musicControlsStub.setVisibility(View.GONE);
            }
        }

        LinearLayout adLayout;

        if (playButton == null)
        {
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

        // Assumed present; many methods later use recyclerView without checking it for null.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);

        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // The local flag is also set when a lookup was pending, while the field takes only the
        // saved flag. Either one selects a zero max age for the load below.
        boolean showingTrackInfo = false;

        if (savedInstanceState != null)
        {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            this.showingTrackInfo = showingTrackInfo;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            // When a lookup was pending, the framework re-shows the managed progress dialog after
            // recreation, and onPrepareDialog restarts the lookup for this item.
            trackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");

            if (trackInfoItem != null)
            {
                showingTrackInfo = true;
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

            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();

        // The launch extras are read only on a fresh start, so recreation does not auto-play
        // again.
        if ((intent != null) && (savedInstanceState == null))
        {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        autoPlayFirst = false;

        // A manager that is neither loading nor expanding means this activity must start the work
        // itself.
        if (!Audio177974_PlaylistManager.isLoadingOrExpanding(this))
        {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio177974_track_types, R.array.Audio177974_track_files);

            if (playlistExpandable)
            {
                needRefreshAction = true;

                // The saved list may be at most 86400000 milliseconds (24 hours) old; while track
                // info is showing, the max age passed is 0.
                long maxAgeMilliSecs = !(this.showingTrackInfo || showingTrackInfo) ? 86400000L : 0L;

                loadPlaylist(maxAgeMilliSecs);
            }
            else
            {
                // Non-expandable tracks are built in place from the resource arrays with the
                // stored modes and shown at once, with no manager round trip.
                PlaylistExpander expander = new PlaylistExpander(this);

                expander.id = "Audio177974/playlist_102";

                PlaylistExpander playlistExpander = expander.addTracks(this,
                                                                        R.array.Audio177974_track_files,
                                                                        R.array.Audio177974_track_titles,
                                                                        R.array.Audio177974_track_descriptions,
                                                                        R.array.Audio177974_track_types);

                playlistExpander.expandMode = ExpandMode.AUTOMATIC;
                playlistExpander.shuffleMode = getShuffleMode();
                playlistExpander.repeatMode = getRepeatMode();
                playlistExpander.ownerClass = getClass().getName();
                playlist = playlistExpander.build();

                refreshList();
            }
        }
        else
        {
            // The manager is already busy: the flags are recomputed only on a fresh start, since
            // recreation restored them. The manager's broadcast is then awaited to deliver the
            // playlist.
            if (savedInstanceState == null)
            {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio177974_track_types, R.array.Audio177974_track_files);
                needRefreshAction = playlistExpandable;
            }

            if (Audio177974_PlaylistManager.isExpanding(this))
            {
                startRefreshAnimation();
            }
        }

        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);

        AdManager.loadContentAd(this, adLayout);

        WindowManager windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = windowManager.getDefaultDisplay();

        if (display != null)
        {
            rotation = display.getRotation();
        }

        // -1 selects the toolbar theme's text color for the controls.
        applyThemeColors(-1);
    }

    @Override
    protected Dialog onCreateDialog(int id)
    {
        Dialog dialog;

        switch (id)
        {
        case TRACK_INFO_DIALOG:
            // Each creation inflates a new trackInfoView, which onPrepareDialog and
            // onSaveInstanceState then read.
            trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
            dialog = new android.support.v7.app.AlertDialog.Builder(this).setTitle(R.string.track_info_dialog_title).setView(trackInfoView).setPositiveButton(
                    android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which)
                        {
                            // OK and cancel both clear showingTrackInfo, so a closed dialog is not
                            // saved as showing.
                            showingTrackInfo = false;
                        }
                    }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog)
                {
                    showingTrackInfo = false;
                }
            }).create();
            break;
        case TRACK_INFO_PROGRESS_DIALOG:
            final ProgressDialog progressDialog = new ProgressDialog(this);
            dialog = progressDialog;
            progressDialog.setMessage(getString(R.string.getting_track_info));
            progressDialog.setIndeterminate(true);
            // Cancelling stops the running lookup and clears the pending item; without a task the
            // dialog is just dismissed.
            progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog)
                {
                    if (trackInfoTask != null)
                    {
                        trackInfoTask.cancel(true);
                        trackInfoTask = null;
                        trackInfoItem = null;
                        removeDialog(TRACK_INFO_PROGRESS_DIALOG);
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
     * The share action is forced into the app bar. The refresh item is kept only when
     * needRefreshAction is set, and an animation requested earlier starts now that the item
     * exists.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater inflater = getMenuInflater();

        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (showShareAction)
        {
            MenuItem shareMenuItem = menu.findItem(R.id.share);

            if (shareMenuItem != null)
            {
                shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                if (shareMenuItem != null)
                {
                    shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else
        {
            menu.removeItem(R.id.share);
        }

        if (needRefreshAction)
        {
            refreshMenuItem = menu.findItem(R.id.refresh);

            if (startProgressWhenReady)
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
        if (trackInfoTask != null)
        {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }

        trackInfoItem = null;
        audioService = null;
        super.onDestroy();
    }

    /**
     * Options menu actions. Share prefers the service's now-playing text, skipping the "no track"
     * text, and falls back to the playlist's current item. The shuffle items return false, so the
     * base class also sees them; the repeat items count as handled only when a playlist exists.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean processed;

        switch (item.getItemId())
        {
        case R.id.share:
            processed = true;

            String currentSongText = "";

            if ((audioService != null) && audioService.hasTrack())
            {
                String nowPlayingText  = audioService.getNowPlayingText();

                if ((nowPlayingText != null) && (nowPlayingText.length() > 0))
                {
                    String noTrackText = getString(R.string.no_track);

                    if (!nowPlayingText.equals(noTrackText))
                    {
                        currentSongText = getString(R.string.listening_to, nowPlayingText);
                    }
                }

                AudioItem currentItem = audioService.getCurrentItem();

                // Remote items add their uri to the share text, after a space when text is already
                // present.
                if ((currentItem != null) && currentItem.isRemote())
                {
                    currentSongText += ((currentSongText.length() > 0) ? " " : "") + currentItem.uri;
                }
            }
            else if ((playlist != null) && (playlist.getCurrentIndex() != -1))
            {
                AudioItem currentItem  = playlist.getCurrentItem();

                currentSongText = getNowPlayingText(currentItem);
            }

            if (currentSongText.length() == 0)
            {
                currentSongText = AdGate.getTitle(this, trackIndex);
                currentSongText = getString(R.string.listening_to, currentSongText);
            }

            Intent intent = new Intent(Intent.ACTION_SEND);

            intent.setType("text/plain");
            intent.putExtra(Intent.EXTRA_TEXT, currentSongText);
            startActivity(intent);
            break;
        case R.id.goto_current_track:
            processed = true;
            Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
            break;
        case R.id.refresh:
            processed = true;
            // The list position is saved first so the refreshList after expansion scrolls back to
            // it.
            saveListPosition();
            expandPlaylist();
            getEventName();
            getString(R.string.Audio177974_activity_title);
            Analytics.trackEvent("Audio", "Refresh", "Audio177974");
            Analytics.logEvent("Audio", "Refresh", null);
            break;
        case R.id.stop:
            processed = true;
            if (audioService != null)
            {
                Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());

                startService(stopIntent);
            }
            break;
        case R.id.shuffle_mode_on:
            processed = false;

            ShuffleMode shuffleMode = ShuffleMode.SHUFFLE;

            setShuffleMode(shuffleMode, null);
            break;
        case R.id.shuffle_mode_off:
            processed = false;
            shuffleMode = ShuffleMode.SEQUENTIAL;
            setShuffleMode(shuffleMode, null);
            break;
        case R.id.repeat_mode_off:
            processed = playlist != null;

            if (processed)
            {
                RepeatMode repeatMode = RepeatMode.OFF;

                setRepeatMode(repeatMode, null);
            }
            break;
        case R.id.repeat_mode_single:
            processed = playlist != null;

            if (processed)
            {
                RepeatMode repeatMode = RepeatMode.ONE_TRACK;

                setRepeatMode(repeatMode, null);
            }

            break;
        case R.id.repeat_mode_all:
            processed = playlist != null;

            if (processed)
            {
                RepeatMode repeatMode = RepeatMode.ALL_TRACKS;

                setRepeatMode(repeatMode, null);
            }

            break;
        default:
            // Items not handled here may be provided by the base class.
            processed = false;
            break;
        }

        return processed || super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause()
    {
        super.onPause();
        saveListPosition();
        retainedForConfig = false;
    }

    /**
     * For the progress dialog it starts the right lookup for trackInfoItem; for the info dialog it
     * fills the view from the trackInfo fields.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);

        TextView textView;
        View     heading;

        switch (id)
        {
        case TRACK_INFO_PROGRESS_DIALOG:
        {
            AudioItem activityTrackInfoItem = trackInfoItem;

            if (activityTrackInfoItem != null)
            {
                // Live streams go through MetadataLoader, unless the uri equals lastBadHtml; such
                // a uri goes straight to empty metadata without a network call.
                if (activityTrackInfoItem.type.isLiveStream())
                {
                    String badHtml = activityTrackInfoItem.uri;

                    if (isNewHtml(badHtml))
                    {
                        trackInfoItem = activityTrackInfoItem;

                        MetadataLoader.ResultListener streamInfoHandler = new Audio177974$16(this, activityTrackInfoItem);
                        MetadataLoader task = new MetadataLoader(streamInfoHandler);

                        trackInfoTask = task;
                        task.execute(badHtml);
                    }
                    else
                    {
                        showTrackInfo(activityTrackInfoItem, TrackMetadata2.empty());
                    }
                }
                else
                {
                    trackInfoItem = activityTrackInfoItem;

                    MetadataCallback infoHandler = new Audio177974$17(this, activityTrackInfoItem);

                    // Assets are read through a file descriptor by AssetInfoTask; other items go
                    // to StreamInfoTask by uri.
                    if (activityTrackInfoItem.isAsset())
                    {
                        AssetInfoTask task         = new AssetInfoTask(infoHandler);

                        trackInfoTask = task;

                        try
                        {
                            String assetFilename = activityTrackInfoItem.uri;
                            String assetFolder   = (this.playlist != null) ? this.playlist.folder : null;

                            // Assets are opened from the playlist folder: folder "music" and uri
                            // "a.mp3" give "music/a.mp3", and an empty folder leaves the uri as
                            // is. A missing playlist counts as no folder.
                            if ((assetFolder != null) && !"".equals(assetFolder))
                            {
                                assetFilename = assetFolder + "/" + assetFilename;
                            }

                            AssetFileDescriptor trackInfoAfd = getAssets().openFd(assetFilename);

                            task.execute(trackInfoAfd);
                        }
                        catch (IOException e)
                        {
                            // If the asset cannot be opened, the pending lookup is cleared and a
                            // runnable built with the item is posted to the handler.
                            e.printStackTrace();
                            trackInfoTask = null;
                            trackInfoItem = null;

                            Handler handler = this.handler;

                            if (handler != null)
                            {
                                handler.post(new Audio177974$18(this, activityTrackInfoItem));
                            }
                        }
                    }
                    else
                    {
                        StreamInfoTask task         = new StreamInfoTask(infoHandler);

                        trackInfoTask = task;
                        task.execute(activityTrackInfoItem.uri);
                    }
                }
            }
            else
            {
                // A null item has nothing to look up; a runnable is posted to the handler and an
                // error is logged.
                Handler handler = this.handler;

                if (handler != null)
                {
                    handler.post(new Audio177974$19(this));
                }

                Analytics.logEvent("Audio", "Show Track Info", "Error (AudioItem null)");
            }

            break;
        }
        case TRACK_INFO_DIALOG:
        {
            // Nothing is filled unless showTrackInfo marked the dialog as showing and a view was
            // inflated.
            if (!showingTrackInfo)
            {
                break;
            }

            View infoView = trackInfoView;

            if (infoView == null)
            {
                break;
            }

            textView = (TextView) infoView.findViewById(R.id.title_text);

            if (textView != null)
            {
                String trackInfoTitle = this.trackInfoTitle;
                String titleString    = trackInfoTitle != null ? trackInfoTitle : "";

                // A track without a title shows the track_has_no_title text.
                if (titleString.length() == 0)
                {
                    titleString = getString(R.string.track_has_no_title);
                }

                textView.setText(titleString);
            }

            // Each of the artist, album, year, metadata and description sections is shown with its
            // heading and divider when its text is non-empty, and hidden with them when it is
            // empty.
            heading = infoView.findViewById(R.id.artist_heading);

            View divider = infoView.findViewById(R.id.artist_line);
            TextView             contentView   = (TextView) infoView.findViewById(R.id.artist_text);
            String trackInfoArtist = this.trackInfoArtist;
            String artistInfo     = trackInfoArtist != null ? trackInfoArtist : "";

            if ((artistInfo != null) && (artistInfo.length() > 0))
            {
                if ((null != heading))
                {
                    heading.setVisibility(View.VISIBLE);
                }

                if (null != divider)
                {
                    divider.setVisibility(View.VISIBLE);
                }

                if (null != contentView)
                {
                    contentView.setText(artistInfo);
                    contentView.setVisibility(View.VISIBLE);
                }
            }
            else
            {
                if ((null != heading))
                {
                    heading.setVisibility(View.GONE);
                }

                if (null != divider)
                {
                    divider.setVisibility(View.GONE);
                }

                if (null != contentView)
                {
                    contentView.setVisibility(View.GONE);
                }
            }

            heading = infoView.findViewById(R.id.album_heading);
            divider = infoView.findViewById(R.id.album_line);
            contentView   = (TextView) infoView.findViewById(R.id.album_text);
            String trackInfoAlbum = this.trackInfoAlbum;
            String albumInfo     = trackInfoAlbum != null ? trackInfoAlbum : "";

            if ((albumInfo != null) && (albumInfo.length() > 0))
            {
                if ((null != heading))
                {
                    heading.setVisibility(View.VISIBLE);
                }

                if (null != divider)
                {
                    divider.setVisibility(View.VISIBLE);
                }

                if (null != contentView)
                {
                    contentView.setText(albumInfo);
                    contentView.setVisibility(View.VISIBLE);
                }
            }
            else
            {
                if ((null != heading))
                {
                    heading.setVisibility(View.GONE);
                }

                if (null != divider)
                {
                    divider.setVisibility(View.GONE);
                }

                if (null != contentView)
                {
                    contentView.setVisibility(View.GONE);
                }
            }

            heading = infoView.findViewById(R.id.year_heading);
            divider = infoView.findViewById(R.id.year_line);
            contentView   = (TextView) infoView.findViewById(R.id.year_text);
            String trackInfoYear = this.trackInfoYear;
            String trackYearInfo     = trackInfoYear != null ? trackInfoYear : "";

            if ((trackYearInfo != null) && (trackYearInfo.length() > 0))
            {
                if ((null != heading))
                {
                    heading.setVisibility(View.VISIBLE);
                }

                if (null != divider)
                {
                    divider.setVisibility(View.VISIBLE);
                }

                if (null != contentView)
                {
                    contentView.setText(trackYearInfo);
                    contentView.setVisibility(View.VISIBLE);
                }
            }
            else
            {
                if ((null != heading))
                {
                    heading.setVisibility(View.GONE);
                }

                if (null != divider)
                {
                    divider.setVisibility(View.GONE);
                }

                if (null != contentView)
                {
                    contentView.setVisibility(View.GONE);
                }
            }

            heading = infoView.findViewById(R.id.shoutcast_heading);
            divider = infoView.findViewById(R.id.shoutcast_line);
            contentView   = (TextView) infoView.findViewById(R.id.shoutcast_text);
            String trackInfoShoutcast = this.trackInfoShoutcast;
            String shoutcastInfo     = trackInfoShoutcast != null ? trackInfoShoutcast : "";

            if ((shoutcastInfo != null) && (shoutcastInfo.length() > 0))
            {
                if ((null != heading))
                {
                    heading.setVisibility(View.VISIBLE);
                }

                if (null != divider)
                {
                    divider.setVisibility(View.VISIBLE);
                }

                if (null != contentView)
                {
                    contentView.setText(shoutcastInfo);
                    contentView.setVisibility(View.VISIBLE);
                }
            }
            else
            {
                if ((null != heading))
                {
                    heading.setVisibility(View.GONE);
                }

                if (null != divider)
                {
                    divider.setVisibility(View.GONE);
                }

                if (null != contentView)
                {
                    contentView.setVisibility(View.GONE);
                }
            }

            heading = infoView.findViewById(R.id.description_heading);
            divider = infoView.findViewById(R.id.description_line);
            textView   = (TextView) infoView.findViewById(R.id.description_text);
            String trackInfoDescription = this.trackInfoDescription;
            String descriptionInfo     = trackInfoDescription != null ? trackInfoDescription : "";

            if ((descriptionInfo != null) && (descriptionInfo.length() > 0))
            {
                if ((null != heading))
                {
                    heading.setVisibility(View.VISIBLE);
                }

                if (null != divider)
                {
                    divider.setVisibility(View.VISIBLE);
                }

                if (null != textView)
                {
                    textView.setText(descriptionInfo);
                    textView.setVisibility(View.VISIBLE);
                    final ScrollView scrollView = (ScrollView) infoView.findViewById(R.id.scrollview);

                    if (scrollView != null)
                    {
                        // Scrolling is posted so it runs after layout; before the content is
                        // measured, scrollTo could not reach trackInfoScrollY.
                        scrollView.post(new Runnable() {
                            @Override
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
                if ((null != heading))
                {
                    heading.setVisibility(View.GONE);
                }

                if (null != divider)
                {
                    divider.setVisibility(View.GONE);
                }

                if (null != textView)
                {
                    textView.setVisibility(View.GONE);
                }
            }

            break;
        }
        default:
        {
            break;
        }
        }
    }

    /**
     * Checks the submenu entries that match the current shuffle and repeat modes; any repeat mode
     * other than the two named ones checks "off".
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        MenuItem menuItem = menu.findItem(R.id.shuffle_mode);

        if (menuItem != null)
        {
            SubMenu submenu = menuItem.getSubMenu();

            if (submenu != null)
            {
                ShuffleMode shuffleMode = getShuffleMode();
                int groupId = (shuffleMode == ShuffleMode.SEQUENTIAL) ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                MenuItem item = submenu.findItem(groupId);

                if (item != null)
                {
                    item.setChecked(true);
                }
            }
        }

        menuItem = menu.findItem(R.id.repeat_mode);

        if (menuItem != null)
        {
            SubMenu submenu = menuItem.getSubMenu();

            if (submenu != null)
            {
                RepeatMode repeatMode = getRepeatMode();
                int groupId = R.id.repeat_mode_off;

                switch (repeatMode)
                {
                case ONE_TRACK:
                {
                    groupId = R.id.repeat_mode_single;

                    break;
                }
                case ALL_TRACKS:
                {
                    groupId = R.id.repeat_mode_all;

                    break;
                }
                default:
                {
                    break;
                }
                }

                MenuItem item = submenu.findItem(groupId);

                if (item != null)
                {
                    item.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * An empty grantResults means the request was interrupted; it is treated like a denial. The
     * pending values are cleared for every request code.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults)
    {
        switch (requestCode)
        {
        case REQUEST_SET_RINGTONE:
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
            {
                setAsSound(pendingItemIndex, RingtoneManager.TYPE_RINGTONE);
            }

            break;
        case REQUEST_SET_NOTIFICATION_SOUND:
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
            {
                setAsSound(pendingItemIndex, RingtoneManager.TYPE_NOTIFICATION);
            }

            break;
        case REQUEST_SET_ALARM_SOUND:
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
            {
                setAsSound(pendingItemIndex, RingtoneManager.TYPE_ALARM);
            }

            break;
        default:
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            break;
        }

        pendingPermissionRequest = -1;
        pendingItemIndex = -1;
    }

    @Override
    protected void onRestart()
    {
        super.onRestart();

        // Only expandable playlists are refreshed. An expanded status runs the expansion again,
        // and a saved status reloads the list with a 24 hour max age.
        if (playlistExpandable)
        {
            AdManager.refresh();

            PlaylistStatus status = Audio177974_PlaylistManager.getStatus(this);

            if (status == PlaylistStatus.EXPANDED)
            {
                expandPlaylist();
            }
            else if (status == PlaylistStatus.SAVED)
            {
                loadPlaylist(86400000L);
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

    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        // The flag is set here, and onPause sets it back to false.
        retainedForConfig = true;

        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Keys mirror the reads in onCreate. The scroll offset is stored only while the info dialog
     * shows, so onCreate otherwise reads the default 0.
     */
    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);

        if (trackInfoItem != null)
        {
            outState.putParcelable("GettingTrackInfo", trackInfoItem);
        }

        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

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
        outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    public void onStart()
    {
        super.onStart();
        // The player type preference is read on each start.
        playerType = PodcastPreferences.getPlayerType(this);

        // Binding with the START action makes onServiceConnected sync playlists and run any
        // pending auto-play.
        if (!serviceConnected && !serviceBinding)
        {
            serviceBinding = true;

            Intent intent = new Intent("com.belnorex.bible.king.james.audio.action.START", null, this, AudioService.class);

            intent.putExtra("com.belnorex.bible.king.james.extra.PLAYER_TYPE", 0);
            bindService(intent, audioServiceConnection, BIND_AUTO_CREATE);
        }

        if (!cacheBound)
        {
            bindService(new Intent(this, AudioCacheService.class), audioCacheServiceConnection, BIND_AUTO_CREATE);
        }

        // Each receiver is registered once, through the local broadcast manager, and onStop
        // unregisters it and clears the field.
        if (audioServiceReceiver == null)
        {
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

        if (setRingtoneReceiver == null)
        {
            IntentFilter intentFilter = new IntentFilter("com.belnorex.bible.king.james.SetRingtoneService.RINGTONE_SET");

            intentFilter.addAction("com.belnorex.bible.king.james.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            setRingtoneReceiver = new SetRingtoneReceiver();

            if (setRingtoneReceiver != null)
            {
                broadcastManager.registerReceiver(setRingtoneReceiver, intentFilter);
            }
        }

        if (playlistManagerReceiver == null)
        {
            IntentFilter intentFilter = new IntentFilter("com.belnorex.bible.king.james.Audio177974.PlaylistManager.broadcast.PLAYLIST_LOADED");

            intentFilter.addAction("com.belnorex.bible.king.james.Audio177974.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.belnorex.bible.king.james.Audio177974.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.belnorex.bible.king.james.Audio177974.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.belnorex.bible.king.james.Audio177974.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistManagerReceiver = new PlaylistManagerReceiver();

            if (playlistManagerReceiver != null)
            {
                broadcastManager.registerReceiver(playlistManagerReceiver, intentFilter);
            }
        }

        // Usually runs before the service connects, so the controls first show the idle state
        // until onServiceConnected calls it again.
        updateControls();
    }

    @Override
    public void onStop()
    {
        super.onStop();

        // Saves only expandable playlists, and only when the manager is not already saving or
        // expanding.
        if (playlistExpandable && !Audio177974_PlaylistManager.isSavingOrExpanding(this))
        {
            savePlaylist();
        }

        if (cacheSyncTask != null)
        {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        if (serviceConnected || serviceBinding)
        {
            unbindService(audioServiceConnection);
            serviceConnected = false;
            serviceBinding = false;
        }

        if (cacheBound)
        {
            unbindService(audioCacheServiceConnection);
            cacheBound = false;
        }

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

        if (playlistManagerReceiver != null)
        {
            broadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // The cached views are dropped so the next start looks them up again.
        trackTitleView = null;
        seekBar = null;
        stopRefreshAnimation();

        // onServiceConnected starts the blink again after the next bind if still paused.
        stopTitleBlink();
    }

    @Override
    protected void onUserLeaveHint() { }

    /**
     * On connect: read the service from the binder, refresh the controls and blink the time if
     * this playlist is paused. Then give the service this playlist when it has none, or adopt the
     * service's playlist when both are the same, and run any pending auto-play.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName className,
                                       IBinder service)
        {
            ServiceBinder audioServiceBinder = (ServiceBinder) service;

            audioService = (AudioService)audioServiceBinder.serviceRef.get();
            serviceConnected = true;
            updateControls();

            if ((audioService != null) && isPlayingThisPlaylist())
            {
                PlaybackState currentState = audioService.getState();

                if (currentState == PlaybackState.Paused)
                {
                    startTitleBlink();
                }
            }

            if ((playlist != null) && (audioService != null))
            {
                Playlist audioServicePlaylist = audioService.getPlaylist();

                // A service with no or an empty playlist simply receives the activity's list.
                if ((audioServicePlaylist == null) || (audioServicePlaylist.size() == 0))
                {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoResume(false);
                }
                else
                {
                    boolean match = playlist.isSamePlaylist(audioServicePlaylist);

                    if (match)
                    {
                        // Keep the audio service's playlist so its playback state stays visible.
                        playlist = audioServicePlaylist;
                        audioService.startIndex = 0;
                        audioService.setAutoResume(false);

                        AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();

                        if (adapter != null)
                        {
                            adapter.setPlaylist(audioServicePlaylist);
                        }
                    }
                }

                // The pending launch track wins over autoPlayFirst, and both are consumed here.
                if (autoPlayTrack >= 0)
                {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayFirst = false;
                }
                else if (autoPlayFirst)
                {
                    playTrack(0);
                    autoPlayFirst = false;
                }
            }

            updateModeIcons();
        }

        @Override
        public void onServiceDisconnected(ComponentName name)
        {
            // Only the connected flag is cleared; audioService stays set until onDestroy.
            serviceConnected = false;
        }
    };
    /**
     * On connect the cache service switches to "audio_cache.dat" and merges this activity's own
     * cache file into it, then a CacheSyncTask reconciles the list with the cache.
     */
    private ServiceConnection audioCacheServiceConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName name, IBinder service)
        {
            ServiceBinder audioCacheServiceBinder = (ServiceBinder)service;

            audioCacheService = (AudioCacheService)audioCacheServiceBinder.serviceRef.get();
            cacheBound = true;

            audioCacheService.setCurrentFile("audio_cache.dat");
            audioCacheService.mergeAndDelete("Audio177974_cache.dat");
            cacheSyncTask = new CacheSyncTask();
            cacheSyncTask.owner = Audio177974.this;
            cacheSyncTask.execute();
        }

        @Override
        public void onServiceDisconnected(ComponentName name)
        {
            cacheBound = false;
            playlistLoader = null;
        }
    };
    /**
     * True while the track-info dialog is meant to be visible; saved as "ShowingTrackInfo" and
     * cleared by the dialog's OK and cancel.
     */
    boolean                      showingTrackInfo;
    /**
     * Each tick flips the current-time view between VISIBLE and INVISIBLE. stopTitleBlink
     * restores VISIBLE.
     */
    private BlinkTimer           titleBlinker           = new BlinkTimer(new Runnable() {
        @Override
        public void run()
        {
            if (currentTimeView != null)
            {
                currentTimeView.setVisibility(titleBlinkOn ? View.VISIBLE : View.INVISIBLE);
                titleBlinkOn = !titleBlinkOn;
            }
        }});
    /**
     * Starts false, so the first tick hides the time view and the next shows it again.
     */
    private boolean                      titleBlinkOn           = false;
    /**
     * Created with the activity on the main thread, so showTrackInfo's posted work runs on the
     * main thread.
     */
    private final Handler handler                = new Handler();
    /**
     * Runs about once a second while playing: it reposts itself only while the service plays and
     * the seek bar exists, so pausing or onStop ends the loop.
     */
    private Runnable                     progressUpdater        = new Runnable() {
        @Override
        public void run()
        {
            if (audioService == null)
            {
                return;
            }

            if (seekBar != null)
            {
                int position = audioService.getPosition();

                if (position != -1)
                {
                    seekBar.setProgress(position);
                    String durationText = TimeFormatter.format(position);

                    setCurrentTimeText(durationText);
                }
                else
                {
                    seekBar.setProgress(position);
                    setCurrentTimeText("0:00");
                }

                boolean isPlaying = audioService.isPlaying();

                if (isPlaying)
                {
                    seekBar.postDelayed(progressUpdater, 1000L);
                }
            }
        }
    };

	/**
	 * Handles service broadcasts only while the service plays this playlist; broadcasts about
	 * other playlists are ignored.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();

			if (!isPlayingThisPlaylist())
				return;

			if ("com.belnorex.bible.king.james.broadcast.STATE_CHANGED".equals(action)) {
				final String stateName = intent.getStringExtra("com.belnorex.bible.king.james.extra.STATE");
				intent.getIntExtra("com.belnorex.bible.king.james.extra.PLAYER_TYPE", 0);
				// valueOf throws for a missing or unknown state name.
				final PlaybackState state = PlaybackState.valueOf(stateName);

				switch (state) {
					case Playing: {
						updateControls();
						updatePlayPauseButtons(true);
						stopTitleBlink();
						break;
					}
					case Paused: {
						updatePlayPauseButtons(false);
						startTitleBlink();
						break;
					}
					case Stopped: {
						resetSeekBar();
						updatePlayPauseButtons(false);
						stopTitleBlink();

						// When playback stops, the title is cleared unless it already shows the
						// "no track" text.
						if ((statusText != null) && !statusText.equals(getString(R.string.no_track)))
							setTrackTitle("");
						break;
					}
					// While preparing, the button shows pause, the blink stops and the time starts
					// at 0:00.
					case Preparing: {
						if (audioService != null)
							setTrackTitle(audioService.getNowPlayingText());

						updatePlayPauseButtons(true);
						stopTitleBlink();
						if (seekBar != null)
							seekBar.setProgress(0);
						setCurrentTimeText("0:00");
						break;
					}
					default:
						break;
				}

				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();

				return;
			} else if ("com.belnorex.bible.king.james.broadcast.POSITION_CHANGED".equals(action)) {
				if (seekBar != null) {
					int progressSeconds = intent.getIntExtra("com.belnorex.bible.king.james.extra.SEEK_POSITION", 0);

					seekBar.setProgress(progressSeconds);
					setCurrentTimeText(TimeFormatter.format(progressSeconds));
				}

				return;
			} else if ("com.belnorex.bible.king.james.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String nowPlayingText = intent.getStringExtra("com.belnorex.bible.king.james.extra.NOW_PLAYING_TEXT");

				// An empty text shows "no track". A non-empty text that arrives while stopped,
				// with a title already shown, clears the title instead.
				if ((nowPlayingText == null) || (nowPlayingText.length() == 0))
					nowPlayingText = getString(R.string.no_track);
				else if ((audioService != null) && (audioService.getState() == PlaybackState.Stopped) &&
						statusText != null && !statusText.equals(getString(R.string.no_track)))
					nowPlayingText = "";

				setTrackTitle(nowPlayingText);
				return;
			} else if ("com.belnorex.bible.king.james.broadcast.TRACK_CHANGED".equals(action))
				return;
			else if ("com.belnorex.bible.king.james.broadcast.ERROR".equals(action)) {
				// A non-null error message replaces the track title; a null one leaves it.
				String error = intent.getStringExtra("com.belnorex.bible.king.james.extra.ERROR_MESSAGE");

				if (error != null)
					setTrackTitle(error);
			}
		}
	}

	/**
	 * Turns manager results into UI updates: it adopts loaded or expanded playlists, falls back to
	 * expansion when loading fails, and stops the animation on an expansion error.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			final String action = intent.getAction();

			if ("com.belnorex.bible.king.james.Audio177974.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
			{
				// Evaluated before the playlist is replaced; afterwards the comparison would be
				// made against the new list.
				boolean audioServiceIsCurrent = (audioService != null) && ((audioService.getPlaylist() == null)
						|| audioService.getPlaylist().isSamePlaylist(playlist));
				RepeatMode repeatMode = getRepeatMode();
				ShuffleMode shuffleMode = getShuffleMode();
				Playlist currentPlaylist = Audio177974_PlaylistManager.getCurrentPlaylist();

				if (currentPlaylist != null)
				{
					playlist = currentPlaylist;
					// The stored modes override whatever the saved or expanded list carried.
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					applyServicePlaylist(playlist);

					refreshList();
					updateModeIcons();
					// Only the loaded path saves here; the expansion intent already asks the
					// manager to save after expanding.
					savePlaylist();

					if (audioServiceIsCurrent) {
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}

					updateControls();

					if ((audioService != null) && isPlayingThisPlaylist()) {
						PlaybackState currentState = audioService.getState();

						if (currentState == PlaybackState.Paused) {
							startTitleBlink();
						}
					}
				}
				return;
			} else if ("com.belnorex.bible.king.james.Audio177974.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				expandPlaylist();
				return;
			} else if ("com.belnorex.bible.king.james.Audio177974.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				boolean audioServiceIsCurrent = (audioService != null) && ((audioService.getPlaylist() == null)
						|| audioService.getPlaylist().isSamePlaylist(playlist));
				RepeatMode repeatMode = getRepeatMode();
				ShuffleMode shuffleMode = getShuffleMode();
				Playlist currentPlaylist = Audio177974_PlaylistManager.getCurrentPlaylist();

				if (currentPlaylist != null)
				{
					playlist = currentPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					applyServicePlaylist(playlist);

					refreshList();
					updateModeIcons();

					if (audioServiceIsCurrent) {
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}
				}

				// Runs even when no playlist arrived, so the refresh animation always ends.
				stopRefreshAnimation();
				return;
			}
			else if ("com.belnorex.bible.king.james.Audio177974.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
				return;
			else if ("com.belnorex.bible.king.james.Audio177974.PlaylistManager.broadcast.ERROR".equals(action))
			{
				String status = intent.getStringExtra("com.belnorex.bible.king.james.PlaylistManager.extra.STATUS");

				if (status != null)
				{
					// valueOf throws for an unknown status name; only ERROR_EXPANDING stops the
					// animation.
					PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);

					switch (playlistStatus)
					{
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

	/**
	 * Receives both SetRingtoneService outcomes and takes no action for either.
	 */
	public class SetRingtoneReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			final String action = intent.getAction();

			if ("com.belnorex.bible.king.james.SetRingtoneService.RINGTONE_SET".equals(action))
				return;
			else if ("com.belnorex.bible.king.james.SetRingtoneService.ERROR".equals(action))
				return;
		}
	}

	/**
	 * Receives broadcasts and does nothing with them.
	 */
	public class AudioCacheServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}

	/**
	 * Reconciles cache entries with files on disk and with playback, on a background thread. It
	 * reads the owner's playlist and services directly and returns whether anything changed.
	 */
	final class CacheSyncTask extends AsyncTask
	{
		Audio177974 owner;

		@Override
		protected final Object doInBackground(Object[] args)
		{
			Playlist playlist = owner.playlist;
			AudioService audioService = owner.audioService;
			boolean changed    = false;

			// Without a playlist or a bound cache service, nothing is reconciled and the result is
			// false.
			if ((playlist != null) && (owner.audioCacheService != null))
			{
				boolean cacheEnabled     = CacheSettings.isCacheEnabled();
				boolean autoDownload = CacheSettings.isAutoDownloadEnabled();

				if (audioService != null)
				{
					Playlist playing = audioService.getPlaylist();
					boolean isPlayingThisPlaylist = owner.playlist.isSamePlaylist(playing);
					// Outside this playlist, AudioItem.empty() is what each item is compared with.
					AudioItem playingItem  = isPlayingThisPlaylist ? audioService.getCurrentItem() : AudioItem.empty();
					int     itemCount       = owner.playlist.size();

					changed = false;

					for (int i = 0; (i < itemCount) && !isCancelled(); ++i)
					{
						AudioItem item = owner.playlist.getItem(i);

						if (item == null)
							continue;

						String uri = item.uri;
						boolean isPlayingItem = item.isSameAs(playingItem);

						if (owner.audioCacheService.isAvailable(uri))
						{
							CacheItem cacheItem = owner.audioCacheService.getItem(uri);

							// A kept item stays kept only while cacheEnabled is on and its file
							// still exists. Otherwise the keep flag is cleared.
							if (cacheItem.cached)
							{
								if (!(cacheEnabled && owner.cachedFileExists(cacheItem.fileName)))
								{
									owner.audioCacheService.setItemFlag(uri, false);
									changed = true;
								}
							}
							else if (cacheItem.state == CacheState.DOWNLOADED)
							{
								// A downloaded item that is not kept becomes kept when
								// cacheEnabled is on and its file exists. Otherwise its state goes
								// back to NONE.
								if (cacheEnabled && owner.cachedFileExists(cacheItem.fileName))
									owner.audioCacheService.setItemFlag(uri, true);
								else
									owner.audioCacheService.setItemStatus(uri, CacheState.NONE);

								changed = true;
							}

							CacheState currentState = cacheItem.state;

							// Queued items download only when auto-download is on and the item is
							// downloadable and not live.
							if (autoDownload && (currentState == CacheState.QUEUED))
							{
								if (item.isDownloadable() && !item.type.isLiveStream())
									owner.audioCacheService.download(item.uri);
							}
							else if (((currentState == CacheState.PLAYING) || (currentState == CacheState.STREAMING)) && !(isPlayingThisPlaylist && isPlayingItem))
							{
								owner.audioCacheService.setItemStatus(uri, CacheState.STOPPED);
								changed = true;
							}
						}

						// Only the service's current item of this playlist gets a playback status
						// below.
						if (!isPlayingThisPlaylist || !isPlayingItem)
							continue;

						if (audioService.isPlaying())
						{
							// The current item becomes STREAMING or PLAYING while playing, and
							// PAUSED while paused; a stopped service leaves it as it is.
							CacheState newState = audioService.isStreaming() ? CacheState.STREAMING : CacheState.PLAYING;

							owner.audioCacheService.setItemStatus(uri, newState);
							changed = true;
						}
						else if (audioService.isPaused())
						{
							owner.audioCacheService.setItemStatus(uri, CacheState.PAUSED);
							changed = true;
						}
					}
				}
				else
				{
					// Without a service only the keep flag and DOWNLOADED state are reconciled,
					// with the same rules as above; every change sets changed.
					int itemCount = owner.playlist.size();

					changed = false;

					for (int i = 0; (i < itemCount) && !isCancelled(); ++i)
					{
						AudioItem item = owner.playlist.getItem(i);

						if (item == null)
							continue;

						String uri = item.uri;

						if (owner.audioCacheService.isAvailable(uri))
						{
							CacheItem cacheItem = owner.audioCacheService.getItem(uri);

							if (cacheItem.cached)
							{
								if (cacheEnabled && owner.cachedFileExists(cacheItem.fileName))
									continue;

								owner.audioCacheService.setItemFlag(uri, false);
							}
							else
							{
								if (cacheItem.state != CacheState.DOWNLOADED)
									continue;

								if (cacheEnabled && owner.cachedFileExists(cacheItem.fileName))
									owner.audioCacheService.setItemFlag(uri, true);
								else
									owner.audioCacheService.setItemStatus(uri, CacheState.NONE);
							}

							changed = true;
						}
					}
				}
			}
			else if (owner.playlist != null)
			{
				AudioCacheService audioCacheService = owner.audioCacheService;
			}

			// Boxed so onPostExecute can cast the Object result back.
			return (Boolean)changed;
		}

		@Override
		protected final void onCancelled()
		{
			return;
		}

		/**
		 * The list is redrawn only for a finished, uncancelled run that changed something.
		 */
		@Override
		protected final void onPostExecute(Object result)
		{
			Boolean changed = (Boolean)result;

			if (!isCancelled() && changed && (owner.recyclerView != null))
			{
				RecyclerView.Adapter adapter = owner.recyclerView.getAdapter();

				if (adapter != null)
					adapter.notifyDataSetChanged();
			}
		}
	}

}
