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
 * The activity is its own click listener for the music controls and its own item-click and
 * context-menu listener for the list adapter. The adapter is created with this activity passed
 * three times, so row taps, row menus and control buttons all land in methods of this class.
 */
public class Audio177995 extends AndromoActivity implements View.OnClickListener, AudioListAdapter.ItemClickListener, AudioListAdapter.ContextMenuListener
{
    private static boolean enabledByDefault = true;
    /**
     * Only read here as the index handed to AdGate.getTitle when share text comes out empty.
     */
    int currentIndex = -1;
    /**
     * Track whose info lookup is pending or running. The track-info context item sets it before
     * showDialog(3), and onPrepareDialog consumes it. It is saved under GettingTrackInfo so
     * recreation can restore it. showTrackInfo, clearTrackInfo, the progress dialog's cancel and
     * onDestroy clear it.
     */
    AudioItem pendingTrackItem;
    /**
     * The running metadata loader, held so that onDestroy and cancelling the progress dialog can
     * call cancel(true) on it; it is nulled once a result is shown.
     */
    TrackInfoTask trackInfoTask;
    private int musicControlsColor;
    /**
     * Sound type waiting on a permission step: 1 ringtone, 2 notification, 3 alarm. These match
     * the context menu group ids and the permission request codes; -1 means nothing is pending.
     * Together with pendingTrackIndex it carries one request across the system settings screen and
     * the permission prompt.
     */
    private int pendingPermissionAction = -1;
    /**
     * Track index belonging to pendingPermissionAction; the cancel, denial and completion paths
     * reset both fields to -1 together.
     */
    private int pendingTrackIndex = -1;
    /**
     * Refreshed from PodcastPreferences in each onStart.
     */
    private PlayerType playerMode = PlayerType.STREAM;
    /**
     * One Toast is created lazily and reused by showToast, so a new message replaces the text of
     * the previous one instead of stacking another toast.
     */
    private Toast toast = null;
    /**
     * Last text put in the title view, recorded even when the view is missing. It is saved as
     * StatusText and compared with the no_track string to decide whether a service title may
     * overwrite it or a stop may blank it.
     */
    private String statusText;
    /**
     * Set when the refresh animation is requested before the options menu exists;
     * onCreateOptionsMenu then starts the animation once refreshMenuItem has been found. Saved as
     * StartProgressWhenActionReady.
     */
    private boolean progressWhenReady;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item; it follows whether the playlist
     * is expandable and is saved across recreation.
     */
    private boolean refreshActionNeeded;
    /**
     * Colour for the active controls and the time and title text; applyThemeColors replaces it
     * from a given colour or from the toolbar theme.
     */
    private int activeColor = -536870913;
    /**
     * Colour for the shuffle and repeat icons while their mode is off. applyThemeColors derives it
     * as the toolbar theme's secondary text colour, or makes it equal to activeColor when no
     * toolbar theme resolves.
     */
    private int inactiveColor = -536870913;
    /**
     * The playlist shown by the adapter. On connect it can be swapped for the service's own
     * instance, and later for the manager's loaded or expanded playlist. For that reason playlists
     * are compared with isSamePlaylist, not by reference.
     */
    private Playlist playlist;
    /**
     * True only between onServiceConnected and either onStop or a disconnect.
     */
    private boolean serviceBound = false;
    /**
     * Set as soon as bindService is called, so onStart does not bind twice before the connection
     * arrives. onStop unbinds when either flag is set and then clears both.
     */
    private boolean bindRequested = false;
    /**
     * The three sound flags gate both the context menu entries and the matching handlers in
     * onContextItemSelected.
     */
    private boolean canSetRingtone = false;
    private boolean canSetNotificationSound = false;
    private boolean canSetAlarmSound = false;
    /**
     * Gates the share entry of the context menu and its handler; showShareAction separately
     * decides whether the options menu keeps its share action.
     */
    private boolean canShare = true;
    private boolean showShareAction = true;
    /**
     * True when the track arrays must be expanded by the playlist manager. The playlist is then
     * loaded or expanded asynchronously, refreshed in onRestart and saved in onStop. Saved as
     * PlaylistIsExpandable.
     */
    private boolean playlistExpandable;
    /**
     * Track index from the launch intent's AutoPlayTrack extra, -1 for none; the service
     * connection or refreshList consumes it once.
     */
    private int autoPlayTrack = -1;
    /**
     * Requests playing track 0 when no explicit track was given; onCreate resets it to false and
     * both auto-play paths clear it after use.
     */
    private boolean autoPlayPending;
    /**
     * Phase of the blink: each tick of titleBlinkTask applies it to the current-time view and then
     * flips it.
     */
    private boolean titleBlinkVisible = false;
    /**
     * Created while the activity is constructed on the main thread, so runnables posted to it run
     * on the UI thread. showTrackInfo and the lookup error paths use it to move work there.
     */
    private final Handler handler = new Handler();
    // Display rotation recorded when the activity is created.
    private int rotation = -1;
    /**
     * URI for which a live-stream metadata fetch is skipped. isNewHtml returns false when an
     * item's URI equals it, and the track info then opens without stream metadata. Persisted as
     * LastBad7Html.
     */
    volatile String lastBadHtml;
    /**
     * Set in onRetainCustomNonConfigurationInstance and cleared in onPause.
     */
    private boolean retainingInstance;
    // Used to cache track info values when the dialog is resumed with a new view.
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoTitle;
    String trackInfoDescription;
    /**
     * Vertical scroll of the track info description. It is captured in onSaveInstanceState only
     * while the dialog shows, reset to 0 for new info, and applied by a posted scrollTo in
     * onPrepareDialog.
     */
    int trackInfoScrollY;
    // Scroll position can only be stored after the dialog has been shown
    // so the pending dialog stores the view.
    private View trackInfoView;
    // true if the track info dialog is visible.
    boolean showingTrackInfo;
    // The AudioService being used to play the audio.
    private AudioService audioService;
    /**
     * Bound cache service, null until cacheConnection connects. The download, download-and-play
     * and delete menu actions fall back to sending intents to AudioCacheService while it is null.
     */
    private AudioCacheService audioCacheService;
    // The list used to display the playlist.
    protected RecyclerView recyclerView;
    private TrackInfoLoader cacheObserver;
    /**
     * Connection to AudioService. On connect it takes the service reference, redraws the player,
     * restarts the blink for a paused track, reconciles playlists and runs any auto-play request,
     * then redraws the mode icons.
     */
    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // The binder is cast directly, which works only for a service in this process. The
            // value from serviceRef.get() is checked for null before use below.
            ServiceBinder binder = (ServiceBinder)service;
            audioService = (AudioService)binder.serviceRef.get();
            serviceBound = true;
            // Drawn before the playlists are reconciled; while the service is on a different list
            // this shows the idle state.
            refreshPlayerUi();
            // Turn on ticker for title blink.
            if(audioService != null) {
                // A service already paused on this list restarts the blinking elapsed time, the
                // same as a Paused broadcast would.
                if(isPlayingThisPlaylist()) {
                    if(audioService.getState() == AudioService.PlaybackState.Paused) {
                        if(titleBlinkTask != null) {
                            titleBlinkTask.start();
                        }
                    }
                }
            }
            if(playlist != null) {
                if(audioService != null) {
                    Playlist serviceList = audioService.getPlaylist();
                    // An empty service adopts this activity's playlist, with startIndex reset to 0
                    // and auto-resume turned off.
                    if(serviceList == null || serviceList.size() == 0) {
                        // Service does not have a background playlist so set it.
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                        audioService.setAutoResume(false);
                    } else if(playlist.isSamePlaylist(serviceList)) {
                        // Service has a background playlist that is the same as this activity's playlist,
                        // so replace the activity's playlist object with the service's playlist
                        // to get in sync.
                        playlist = serviceList;
                        audioService.startIndex = 0;
                        audioService.setAutoResume(false);
                        // Since the playlist may have changed, update the adapter's playlist.
                        AudioListAdapter adapter = (AudioListAdapter)recyclerView.getAdapter();
                        // The adapter exists only after refreshList has run. When it does not
                        // exist yet, the later refreshList installs the service's list anyway,
                        // because playlist now refers to it.
                        if(adapter != null) {
                            adapter.setPlaylist(serviceList);
                        }
                    }
                    // If playlists do not match, then the service is playing a different list.
                    if(autoPlayTrack >= 0) {
                        // An explicit track from the launch intent wins over autoPlayPending, and
                        // both are cleared so the request fires once. Unlike refreshList, this
                        // path plays without checking whether the service is busy with another
                        // list.
                        playTrack(autoPlayTrack);
                        autoPlayTrack = -1;
                        autoPlayPending = false;
                    } else if(autoPlayPending) {
                        playTrack(0);
                        autoPlayPending = false;
                    }
                }
            }
            // Drawn after binding because getShuffleMode and getRepeatMode can fall back on the
            // service's modes.
            updateShuffleIcon(getShuffleMode());
            updateRepeatIcon(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            // Only the flag is cleared here; audioService keeps its reference until onDestroy.
            serviceBound = false;
        }
    };
    /**
     * Connection to AudioCacheService. On connect it selects audio_cache.dat as the cache file,
     * calls mergeAndDelete with the activity-specific file name, and starts a CacheSyncTask. That
     * task reconciles each playlist item's cache state with the files on disk and with playback.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            ServiceBinder binder = (ServiceBinder)service;
            audioCacheService = (AudioCacheService)binder.serviceRef.get();
            cacheBound = true;

            // Handle cache service initialization
            audioCacheService.setCurrentFile("audio_cache.dat");
            audioCacheService.mergeAndDelete("Audio177995_cache.dat");
            cacheSyncTask = new CacheSyncTask();
            // The task reads the playlist and both services through this reference, so it must be
            // set before execute.
            cacheSyncTask.activity = Audio177995.this;
            cacheSyncTask.execute();
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            cacheBound = false;
            cacheObserver = null;
        }
    };
    /**
     * True from the cache connection until onStop; onStart binds again only when it is false.
     */
    private boolean cacheBound;
    private SetRingtoneReceiver setRingtoneReceiver;
    /**
     * Receivers are registered with this local manager, so they hear only broadcasts sent through
     * it inside this process.
     */
    private LocalBroadcastManager localBroadcastManager;
    // Receives message from the audio service via a broadcast intent.
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * Kept so onStop can cancel a reconciliation that is still running.
     */
    private CacheSyncTask cacheSyncTask;
    private PlaylistManagerReceiver playlistManagerReceiver;
    /**
     * Each tick flips the visibility of the current-time view, not the title view, so the elapsed
     * time blinks while playback is paused. stopTitleBlink stops the timer and leaves the view
     * visible.
     */
    private BlinkTimer titleBlinkTask = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if(currentTimeView != null) {
                currentTimeView.setVisibility(titleBlinkVisible ? View.VISIBLE : View.INVISIBLE);
                titleBlinkVisible = !titleBlinkVisible;
            }
        }
    });
    /**
     * Starts the refresh action animation.
     */
    private void startRefreshAnimation()
    {
        // If the menu item exists, its action view is expanded and progressWhenReady is cleared.
        // If it does not exist yet, the flag records the request so onCreateOptionsMenu can replay
        // it.
        boolean ready = false;
        if(refreshMenuItem != null) {
           android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
        } else {
            ready = true;
        }
        progressWhenReady = ready;
    }

    /**
     * Stops the refresh action animation.
     */
    private void stopRefreshAnimation()
    {
        if(refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        // Clearing the flag keeps a later onCreateOptionsMenu from restarting the animation.
        progressWhenReady = false;
    }

    /**
     * Polls the service position once a second while playing, updating the seek bar and the
     * current-time text. It reposts itself on the seek bar only while isPlaying is true, so it
     * ends on its own after a pause or stop. A position of -1 is still passed to setProgress but
     * shows as 0:00.
     */
    private Runnable progressRunnable = new Runnable()
    {
        @Override
        public void run()
        {
            if(audioService == null) {
                return;
            }
            if(seekBar == null) {
                return;
            }
            int position = audioService.getPosition();
            String timeStr = "0:00";
            if(position != -1) {
                seekBar.setProgress(position);
                timeStr = TimeFormatter.format(position);
            } else {
                seekBar.setProgress(position);
            }
            setCurrentTimeText(timeStr);
            // If player is playing, continue to update progress bar.
            if(audioService.isPlaying()) {
                seekBar.postDelayed(progressRunnable, 1000);
            }
        }
    };

    /**
     * Refreshes player buttons, seek bar and time text views.
     */
    private void refreshPlayerUi()
    {
        // The seek bar is looked up afresh on each call because onStop drops the cached reference.
        // Without it in the layout, nothing else is updated.
        seekBar = (SeekBar)findViewById(R.id.seekbar);
        if(seekBar == null) {
            return;
        }
        // With no service, or with the service on another playlist, the controls show the idle
        // state. That means a disabled and zeroed seek bar, 0:00 times, the play button, the
        // no_track title, the blink stopped and the list rows redrawn.
        if(audioService == null || !isPlayingThisPlaylist()) {
            seekBar.setEnabled(false);
            seekBar.setProgress(0);
            updatePlayPauseButtons(false);
            setCurrentTimeText("0:00");
            setTotalTimeText("0:00");
            setTrackTitleText(getString(R.string.no_track));
            stopTitleBlink();
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if(adapter != null) {
                adapter.notifyDataSetChanged();
            }
            return;
        }
        seekBar.setEnabled(true);
        // When hasTrack is false the seek bar stays enabled at 0, and the earlier time and title
        // text are left alone.
        if(audioService.hasTrack()) {
            // The seek bar range is the service's duration, in the same units as getPosition, so a
            // dragged progress value can go straight to seekTo.
            seekBar.setMax(audioService.getDuration());
            // The title comes from the service only when no title view is cached, no text was set,
            // or no_track is showing. playTrack nulls trackTitleView to force this after a track
            // change; otherwise an error or broadcast text stays.
            if(trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                String title = audioService.getNowPlayingText();
                setTrackTitleText(title); // save and set on TextView
            }
            String timeStr;
            int position = audioService.getPosition();
            // A value of -1 from getPosition or getDuration means unknown and is shown as 0:00.
            if(position != -1) {
                seekBar.setProgress(position);
                timeStr = TimeFormatter.format(position);
            } else {
                seekBar.setProgress(0);
                timeStr = "0:00";
            }
            setCurrentTimeText(timeStr);
            int duration = audioService.getDuration();
            if(duration != -1) {
                timeStr = TimeFormatter.format(duration);
            } else {
                timeStr = "0:00";
            }
            setTotalTimeText(timeStr);
            // Starts the progressRunnable loop, which then keeps itself going while playing.
            if(audioService.isPlaying()) {
                seekBar.postDelayed(progressRunnable, 1000);
            }
        } else {
            seekBar.setProgress(0);
        }
        // Listen for user's changes to seek bar so position in track can be changed.
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
        {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromTouch) {
                // Only user drags act; the setProgress calls made by this class report fromTouch
                // as false, so they never seek. The time text follows a drag even while the
                // service plays another list, but the seek is sent only for this playlist's
                // playback.
                if(fromTouch) {
                    if(audioService != null) {
                        if(isPlayingThisPlaylist()) {
                            audioService.seekTo(progress);
                        }
                        String timeStr = TimeFormatter.format(progress);
                        setCurrentTimeText(timeStr);
                    }
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });
        // Buttons are set last; updatePlayPauseButtons applies its own check that this playlist is
        // the service's.
        updatePlayPauseButtons(audioService.isPlaying());
    }


    //region Playlist
    /**
     * Saves the contents of the playlist used by this activity into a file in local storage.
     */
    private void savePlaylist()
    {
        // The playlist object travels through the manager's static setCurrentPlaylist, which is
        // called before startService. The intent carries only the SAVE action and the JSON file
        // name, and the outcome arrives as a PLAYLIST_SAVED or ERROR broadcast.
        Intent intent = new Intent("com.belnorex.bible.king.james.Audio177995.PlaylistManager.action.SAVE", null, this, Audio177995_PlaylistManager.class);
        intent.putExtra("com.belnorex.bible.king.james.PlaylistManager.extra.FILENAME", "Audio177995_playlist.json");
        Audio177995_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    private void stopTitleBlink()
    {
        // The view is forced visible so stopping the blink mid-cycle cannot leave the time hidden.
        // Nothing happens before currentTimeView has first been looked up.
        if(titleBlinkTask != null) {
            if(currentTimeView != null) {
                titleBlinkTask.stop();
                currentTimeView.setVisibility(View.VISIBLE);
            }
        }
    }

    private String getListeningToText(AudioItem item)
    {
        // Builds share text for one item. It starts with the title, adds any of album, artist and
        // year in brackets separated by commas, then the URI for remote items; without a title the
        // URI alone is used. For example, title Track 1 with only artist Reader gives Track 1
        // (Reader). The result always passes through the listening_to string resource, even when
        // msg stays empty.
        String msg = "";
        if(item != null) {
            String title = item.title;
            if(title != null && title.length() > 0) {
                String album = item.album;
                String artist = item.artist;
                String year = item.year;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                if(hasAlbum || hasArtist || hasYear) {
                    title = title + " (";
                    if(hasAlbum) {
                        title = title + album;
                        if(hasArtist) {
                            title = title + ", "  + artist;
                        }
                        if(hasYear) {
                            title = title + ", " + year;
                        }
                    } else if(hasArtist) {
                        title = title + artist;
                        if(hasYear) {
                            title = title + ", " + year;
                        }
                    } else if(hasYear) {
                        title = title + year;
                    }
                    title = title + ")";
                }
                msg = title;
                // Remote items append their URI after a space, so the shared text includes the
                // address.
                if(item.isRemote()) {
                    if(msg.length() > 0) {
                        msg += " ";
                    }
                    msg += item.uri;
                }
            } else {
                String path = item.uri;
                if(path != null && path.length() > 0) {
                    msg = item.uri;
                }
            }
        }
        return getString(R.string.listening_to, msg);
    }
    private TextView currentTimeView;

    private void loadPlaylist(long maxAgeMillis)
    {
        // Asks the playlist manager to load the saved JSON, passing maxAgeMillis through as an
        // extra. onCreate passes 86400000 ms, which is 24 hours, or 0 while track info is being
        // restored; onRestart passes 24 hours. The answer is PLAYLIST_LOADED, or
        // PLAYLIST_NOT_LOADED, which leads to expandPlaylist.
        Intent intent = new Intent("com.belnorex.bible.king.james.Audio177995.PlaylistManager.action.LOAD", null, this, Audio177995_PlaylistManager.class);
        intent.putExtra("com.belnorex.bible.king.james.PlaylistManager.extra.FILENAME", "Audio177995_playlist.json");
        intent.putExtra("com.belnorex.bible.king.james.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    /**
     * Called to show track info dialog.
     * @param assetItem The item info for the track.
     * @param trackInfo The track info parsed from the HTML
     */
    void showTrackInfo(AudioItem assetItem, TrackMetadata2 trackInfo)
    {
        // Clearing the pending item and task first means a later onSaveInstanceState no longer
        // records a lookup in progress.
        pendingTrackItem = null;
        trackInfoTask = null;
        if(handler != null) {
            // The dialog work is posted to the handler so it runs on the main thread, whatever
            // thread delivers the result.
            handler.post(new Runnable()
            {
                @Override
                public void run() {
                    // The progress dialog is removed rather than dismissed, so the next track info
                    // request builds a new one.
                    removeDialog(3);
                    String info = "";
                    // The empty() value is compared by reference, so metadata text is built only
                    // for a result object other than that instance.
                    if(trackInfo != null  && trackInfo != TrackMetadata2.empty()) {
                        String nl = System.getProperty("line.separator");
                        if(trackInfo.getSongTitle().length() > 0) {
                            // Example: an item titled Station whose stream reports song Song gives
                            // Station, two line separators, then Song.
                            trackInfoTitle = assetItem.title + nl + nl + trackInfo.getSongTitle();
                        } else {
                            trackInfoTitle = assetItem.title;
                        }
                        // A non-zero status is shown as online and zero as offline. The lines
                        // after it list current and unique listeners, peak, maximum and bitrate,
                        // one line each.
                        if(trackInfo.status != 0) {
                            info += getString(R.string.metadata_status_online);
                        } else {
                            info += getString(R.string.metadata_status_offline);
                        }
                        info += nl;
                        info += getString(R.string.metadata_current_listeners, trackInfo.currentListeners, trackInfo.uniqueListeners);
                        info += nl;
                        info += getString(R.string.metadata_peak_listeners, trackInfo.peakListeners);
                        info += nl;
                        info += getString(R.string.metadata_max_listeners, trackInfo.maxListeners);
                        info += nl;
                        info += getString(R.string.metadata_bitrate, trackInfo.bitrate);
                    } else {
                        trackInfoTitle = assetItem.title;
                    }
                    trackInfoShoutcast = info;
                    // Artist, album and year are reset to empty so onPrepareDialog hides those
                    // sections; only title, stream info and description can appear.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = assetItem.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    // Dialog 2 is the track info dialog; onPrepareDialog fills it from the cached
                    // fields just set.
                    showDialog(2);
                    // The analytics label records whether the item's URI differs from lastBadHtml.
                    Analytics.logEvent("Audio", "Show Track Info", isNewHtml(assetItem.uri) ? "Valid 7.html" : "Invalid 7.html");
                }
            });
        }
    }

    /**
     * Ends the lookup: nothing runs or is pending any more.
     */
    void clearTrackInfo()
    {
        trackInfoTask = null;
        pendingTrackItem = null;
    }

    /**
     * New info opens scrolled to the top. It lays out no screen: the content layout is set by
     * setContentLayout.
     */
    void refreshTrackInfo()
    {
        trackInfoScrollY = 0;
    }

    /**
     * The info dialog is built afresh for the new info.
     */
    void prepareTrackInfoView()
    {
        // Removing the managed dialog makes the next showDialog(2) go through onCreateDialog,
        // which inflates a new trackInfoView.
        removeDialog(2);
    }

    /**
     * Updates the shuffle indicator icon to indicate the specified play mode.
     * @param shuffleMode The mode to use: SEQUENTIAL or SHUFFLE.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode)
    {
        // SHUFFLE only recolours the current drawable with activeColor, while SEQUENTIAL and any
        // other value reset the shuffle drawable and use inactiveColor. The method returns quietly
        // when the layout has no shuffle indicator.
        ImageButton indicator = (ImageButton)findViewById(R.id.indicator_shuffle);
        if(indicator == null) {
            return;
        }
        switch(shuffleMode) {
            case SEQUENTIAL:
                indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                indicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                break;
            case SHUFFLE:
                indicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                break;
            default:
                indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                indicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                break;
        }
    }

    /**
     * Sets the play and shuffle mode.
     * @param shuffleMode The shuffle at which audio items in the play list are advanced.
     * @param defaultMessage The message text to show as a toast.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String defaultMessage)
    {
        // Save the mode so activity can be restored later.
        if(playlist != null) {
            // The mode is stored on the activity's playlist, which is shuffled in place when
            // shuffle is turned on.
            playlist.shuffleMode = shuffleMode;
            if(shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        // Apply the mode to any existing service playlist.
        Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;
        // The service's list gets the same mode, but it is shuffled only when its order differs
        // from the activity's. When both refer to one object, as after the service connection
        // adopts it, hasSameOrder holds and the list is not shuffled a second time.
        if(servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
            if(shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                // Shuffle the service's playlist unless it has the same tracks as the activity's playlist.
                if(playlist == null || !servicePlaylist.hasSameOrder(playlist)) {
                    servicePlaylist.shuffle();
                }
            }
        }
        updateShuffleIcon(shuffleMode);
        // Save the setting so it can be restored if app is killed,
        // then the app will be restored in same shuffle mode.
        SharedPreferences prefs = getPrefs();
        // Stored as PLAYLIST_MODE in the shared file from getPrefs. loadShuffleMode reads
        // it back, and it then takes precedence over the playlist's own mode.
        SharedPreferences.Editor editor = prefs != null ? prefs.edit() : null;
        if(editor != null) {
            editor.putString("PLAYLIST_MODE", shuffleMode.name());
            editor.commit();
        }
        // Menu paths pass null and change the mode silently; the on-screen toggle passes a message
        // to show.
        if(defaultMessage != null && defaultMessage.length() > 0) {
            showToast(defaultMessage);
        }
    }

    /**
     * Updates the repeat indicator icon to indicate the specified play mode.
     * @param repeatMode The mode to use: OFF, ONE_TRACK, or ALL_TRACKS.
     */
    private void updateRepeatIcon(Playlist.RepeatMode repeatMode)
    {
        // ONE_TRACK uses the repeat-one drawable. OFF and ALL_TRACKS share the repeat drawable and
        // differ only in colour: inactive for OFF, active for ALL_TRACKS.
        ImageView indicator = (ImageView)findViewById(R.id.indicator_repeat);
        if(indicator == null) {
            return;
        }
        switch(repeatMode) {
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

    /**
     * Sets the play and repeat mode.
     * @param repeatMode The mode at which audio items in the play list are advanced.
     * @param defaultMessage The message text to show as a toast.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String defaultMessage)
    {
        // Set the mode in playlist service and in playlist.
        if(audioService != null) {
            // The service's repeat mode is set through the service itself, while shuffle is
            // written into the service's playlist.
            audioService.setRepeatMode(repeatMode);
        }
        if(playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        updateRepeatIcon(repeatMode);
        SharedPreferences prefs = getPrefs();
        SharedPreferences.Editor editor = prefs != null ? prefs.edit() : null;
        if(editor != null) {
            // Stored as REPEAT_MODE; loadRepeatMode reads it back, and getRepeatMode prefers it
            // over the playlist's and the service's modes.
            editor.putString("REPEAT_MODE", repeatMode.name());
            editor.commit();
        }
        if(defaultMessage != null && defaultMessage.length() > 0) {
            showToast(defaultMessage);
        }
    }

    private void showConfirmDialog(String message, DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener)
    {
        // Both buttons share one click listener, which tells them apart by its which argument.
        // Leaving with Back reaches the cancel listener instead.
        android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
        builder
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, clickListener)
                .setNegativeButton(android.R.string.cancel, clickListener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    private void updatePlayPauseButtons(boolean playing)
    {
        // Playing is shown only when this activity's playlist is the service's, so a service busy
        // with another list leaves the play button visible.
        playing = playing && isPlayingThisPlaylist();
        // Buttons are looked up lazily and cached; once both exist, exactly one of play and pause
        // is visible.
        if(playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if(playButton != null) {
            playButton.setVisibility(playing ? View.GONE : View.VISIBLE);
        }
        if(pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if(pauseButton != null) {
            pauseButton.setVisibility(playing ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Returns true if the cached file at the specified path exists.
     */
    private boolean isCachedFileAvailable(String path)
    {
        // Needs the cache service to turn a cached file name into a path. Returns false for a null
        // or empty name, or while the service is unbound.
        return audioCacheService != null && path != null && path.length() > 0
                && new File(audioCacheService.getFilePath(path)).exists();
    }

    private boolean isNewHtml(String uri)
    {
        // A null URI counts as not new, so no fetch is started for it.
        return uri != null && !uri.equals(lastBadHtml);
    }

    /**
     * Brings the service's playlist in line with the specified playlist and hands it to the service.
     */
    private void syncServicePlaylist(Playlist newPlaylist)
    {
        // Hands newPlaylist to the service, first carrying over the service's current track and
        // playback state. Both callers pass the field playlist itself, so the matches check below
        // compares the service's list with the new one.
        if(audioService == null || newPlaylist == null) {
            return;
        }
        Playlist servicePlaylist = audioService.getPlaylist();
        if(servicePlaylist != null) {
            Playlist.prepare();
            // When the service's list does not match, it must still be the same playlist to pass
            // on its index. If it is not the same playlist at all, the method returns and leaves
            // the service's list in place.
            if(!servicePlaylist.matches(playlist)) {
                if(!servicePlaylist.isSamePlaylist(newPlaylist)) {
                    return;
                }
                // The service list's own index is trusted only if the item there is the service's
                // current item. Otherwise the current item is searched in the new list, first as
                // an item and then by URI; -1 results when nothing is found or no item is current.
                int index = servicePlaylist.getCurrentIndex();
                if(index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                    AudioItem currentItem = audioService.getCurrentItem();
                    if(currentItem != null) {
                        index = newPlaylist.indexOf(currentItem);
                        if(index == -1) {
                            index = newPlaylist.indexOfUri(currentItem.uri);
                        }
                    } else {
                        index = -1;
                    }
                }
                // An invalid index leaves the new list's current track unchanged.
                if(newPlaylist.isValidIndex(index)) {
                    newPlaylist.setCurrentIndex(index);
                }
            }
            // The playback state is copied whenever the service had a list, so the list rows
            // reflect what the service is doing.
            newPlaylist.playerState = audioService.getState();
        }
        // With no service list at all, the new list is handed over without any index transfer.
        audioService.setPlaylist(newPlaylist);
        audioService.startIndex = 0;
    }

    private void requestStorageAndSetAs(int ringtonePermission, int trackIndex)
    {
        // The action and track are stored before any dialog or prompt, so the asynchronous
        // callbacks and onRequestPermissionsResult can finish the request.
        pendingPermissionAction = ringtonePermission;
        pendingTrackIndex = trackIndex;
        if(android.support.v4.content.ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // When the platform advises a rationale, a confirm dialog explains first. OK requests
            // the permission with the action as request code; Cancel or Back drops the pending
            // request.
            if(ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // request rationale
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener()
                        {
                            @Override
                            public void onClick(DialogInterface dialog, int which)
                            {
                                switch(which) {
                                    case DialogInterface.BUTTON_NEGATIVE:
                                        pendingPermissionAction = -1;
                                        pendingTrackIndex = -1;
                                        break;
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(Audio177995.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingPermissionAction);
                                        break;
                                    default:
                                        pendingPermissionAction = -1;
                                        pendingTrackIndex = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener()
                        {
                            @Override
                            public void onCancel(DialogInterface dialog)
                            {
                                pendingPermissionAction = -1;
                                pendingTrackIndex = -1;
                            }
                        });
            } else {
                // Without a rationale the system prompt appears directly.
                // onRequestPermissionsResult receives the same code and maps 1, 2 and 3 to
                // ringtone, notification and alarm.
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, ringtonePermission);
            }
        } else {
            // Permission has already been granted.
            switch(ringtonePermission) {
                // Already granted: the sound is set at once and the pending state is cleared,
                // since no callback will follow.
                case 1:
                    setAsSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setAsSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setAsSound(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
            }
            pendingPermissionAction = -1;
            pendingTrackIndex = -1;
        }
    }

    private void showToast(String text)
    {
        // Null or empty text shows nothing.
        if(text != null && text.length() > 0) {
            if(toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if(toast != null) {
                toast.setText(text);
                toast.show();
            }
        }
    }

    private void requestWriteSettingsAndSetAs(int ringtonePermission, int trackIndex)
    {
        // Used while WRITE_SETTINGS is not yet allowed, and the explanation dialog is always shown
        // first. Its OK opens the system screen for managing write settings for this app's
        // package, with request code 50. onActivityResult then checks again and continues with
        // requestStorageAndSetAs; Cancel or Back drops the request.
        pendingPermissionAction = ringtonePermission;
        pendingTrackIndex = trackIndex;
        // request rationale
        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        switch(which) {
                            case DialogInterface.BUTTON_NEGATIVE:
                                pendingPermissionAction = -1;
                                pendingTrackIndex = -1;
                                break;
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.belnorex.bible.king.james"));
                                startActivityForResult(intent, 50);
                                break;
                            default:
                                pendingPermissionAction = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        pendingPermissionAction = -1;
                        pendingTrackIndex = -1;
                    }
                });
    }
    TextView totalTimeView;

    private void setTotalTimeText(String text)
    {
        // The view is looked up once and cached, and setting text is skipped when the layout has
        // no total-time view.
        if(totalTimeView == null) {
            totalTimeView = (TextView)findViewById(R.id.time_total);
        }
        if(totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }

    /**
     * Applies the active color to the play and pause icons, title and time views,
     * and the inactive color to the shuffle and repeat mode icons.
     * @param color The color to apply, or -1 to use the toolbar theme's color.
     */
    private void applyThemeColors(int color)
    {
        // With -1 the colour comes from the toolbar theme's text colour. If no toolbar theme
        // resolves, activeColor keeps its previous value.
        if(color == -1) {
            int toolbarThemeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if(toolbarThemeId != 0) {
                color = ThemeUtils.getTextColor(ThemeUtils.wrapTheme(this, toolbarThemeId));
                activeColor = color;
            }
        } else {
            activeColor = color;
        }
        // inactiveColor equals activeColor unless a toolbar theme provides a secondary text colour
        // derived from it.
        inactiveColor = activeColor;
        // Get text color for toolbar to use on music controls control bar.
        int toolbarThemeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if(toolbarThemeId != 0) {
            inactiveColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.wrapTheme(this, toolbarThemeId), activeColor);
        }
        ImageView playView = (ImageView)findViewById(R.id.play);
        if(playView != null) {
            playView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseView = (ImageView)findViewById(R.id.pause);
        if(pauseView != null) {
            pauseView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        // These locals shadow the cached view fields, so the fields are neither filled nor changed
        // here.
        TextView trackTitleView = (TextView)findViewById(R.id.track_title);
        if(trackTitleView != null) {
            trackTitleView.setTextColor(activeColor);
        }
        TextView currentTimeView = (TextView)findViewById(R.id.time_current);
        if(currentTimeView != null) {
            currentTimeView.setTextColor(activeColor);
        }
        ImageView prevView = (ImageView)findViewById(R.id.prev);
        if(prevView != null) {
            prevView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView nextView = (ImageView)findViewById(R.id.next);
        if(nextView != null) {
            nextView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        // Both mode icons start in the inactive colour; updateShuffleIcon and updateRepeatIcon
        // recolour them for their mode.
        ImageView indicator = (ImageView)findViewById(R.id.indicator_shuffle);
        if(indicator != null) {
            indicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        indicator = (ImageView)findViewById(R.id.indicator_repeat);
        if(indicator != null) {
            indicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        TextView totalTimeView = (TextView)findViewById(R.id.time_total);
        if(totalTimeView != null) {
            totalTimeView.setTextColor(activeColor);
        }
    }

    /**
     * Starts SetRingtoneService to set the specified track as the given sound type.
     * @param trackIndex Index of the track to use.
     * @param soundType Ringtone sound type.
     */
    private void setAsSound(int trackIndex, int soundType)
    {
        // Checks run in this order, and each failure shows a long toast and stops: storage not
        // mounted, no playlist, index out of range, a live stream, and finally a ringtone request
        // on a device without phone hardware.
        if(!isExternalStorageMounted()) {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(soundType)), Toast.LENGTH_LONG).show();
            return;
        }
        if(playlist == null) {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }
        AudioItem selectedItem = playlist.isValidIndex(trackIndex) ? playlist.getItem(trackIndex) : null;
        if(selectedItem == null) {
            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            return;
        }
        // Do not set live stream as sound type.
        if(selectedItem.type.isLiveStream()) {
            Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(soundType)), Toast.LENGTH_LONG).show();
            return;
        }
        if(!hasPhoneHardware() && soundType == RingtoneManager.TYPE_RINGTONE) {
            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
            return;
        }
        // Set specified track as ringtone.
        Intent intent = new Intent(this, SetRingtoneService.class);
        // SetRingtoneService receives the item, the playlist's asset folder and the
        // RingtoneManager type; its outcome comes back as RINGTONE_SET or ERROR broadcasts to
        // SetRingtoneReceiver.
        intent.putExtra("com.belnorex.bible.king.james.SetRingtoneService.AUDIO_ITEM", selectedItem);
        intent.putExtra("com.belnorex.bible.king.james.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
        intent.putExtra("com.belnorex.bible.king.james.SetRingtoneService.RINGTONE_TYPE", soundType);
        startService(intent);
    }

    private void setCurrentTimeText(String text)
    {
        // Same lazy lookup as the other text setters; this view is also the one titleBlinkTask
        // makes blink.
        if(currentTimeView == null) {
            currentTimeView = (TextView)findViewById(R.id.time_current);
        }
        if(currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    private void playTrack(int trackIndex)
    {
        // The playlist's current index moves first, even if the method returns early below.
        if(playlist != null) {
            playlist.setCurrentIndex(trackIndex); // make track at specified index become current track
        }
        AudioListAdapter adapter = (AudioListAdapter)recyclerView.getAdapter();
        // The item is fetched through the adapter to validate the index; with no adapter, or no
        // item at that index, nothing plays.
        AudioItem trackItem = adapter != null ? adapter.getItem(trackIndex) : null;
        if(trackItem == null) {
            return;
        }
        if(audioService == null) {
            return;
        }
        // The service gets this playlist before the play intent, so the TRACK_INDEX extra refers
        // to it.
        audioService.setPlaylist(playlist);
        audioService.startIndex = 0;
        audioService.setAutoResume(false);
        // The action string and class come from the bound service. Sending the intent through
        // startService starts playback rather than only binding.
        Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
        intent.putExtra("com.belnorex.bible.king.james.extra.TRACK_INDEX", trackIndex);
        startService(intent);
        // Clear the current title Text View reference to force it to be obtained again.
        trackTitleView = null;
        // Reached only with a service reference. If the connection is down, the same intent binds
        // again; otherwise the player UI is redrawn at once.
        if(!serviceBound) {
            bindRequested = true;
            bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
        } else {
            refreshPlayerUi();
        }
    }
    private TextView trackTitleView;

    private void setTrackTitleText(String text)
    {
        // statusText is stored even when the view is missing, so it is saved and restored in
        // onCreate.
        statusText = text;
        if(trackTitleView == null) {
            trackTitleView = (TextView)findViewById(R.id.track_title);
        }
        if(trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }

    private String getSoundTypeName(int soundType)
    {
        int id;
        // Only the three RingtoneManager types used by this class are accepted; any other value
        // throws IllegalArgumentException.
        switch(soundType) {
            case RingtoneManager.TYPE_ALARM:
                id = R.string.alarm_sound;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                id = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_RINGTONE:
                id = R.string.ringtone;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + String.valueOf(soundType));
        }
        return getString(id);
    }

    private static String getEventName()
    {
        // Lower-cases the fixed prefix and appends _event, giving audio_event.
        String eventName = "Audio";
        eventName = eventName.toLowerCase() + "_event";
        return eventName;
    }

    private void expandPlaylist()
    {
        // Built on the application context. The playlist handed over through setCurrentPlaylist
        // carries only its id, modes and owner class; the track files, titles, descriptions and
        // types go as array resource ids for the manager to expand.
        Intent intent = new Intent("com.belnorex.bible.king.james.Audio177995.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio177995_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        // The same id is used when onCreate builds the list directly from the arrays.
        expander.id = "Audio177995/playlist_117";
        expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.ownerClass = getClass().getName();
        Playlist playlist = expander.build();
        Audio177995_PlaylistManager.setCurrentPlaylist(playlist);
        intent.putExtra("com.belnorex.bible.king.james.PlaylistManager.extra.FILES_RES_ID", R.array.Audio177995_track_files);
        intent.putExtra("com.belnorex.bible.king.james.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio177995_track_titles);
        intent.putExtra("com.belnorex.bible.king.james.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio177995_track_descriptions);
        intent.putExtra("com.belnorex.bible.king.james.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio177995_track_types);
        intent.putExtra("com.belnorex.bible.king.james.PlaylistManager.extra.FILENAME", "Audio177995_playlist.json");
        // With SAVE_AFTER_EXPANDING set, the manager writes the JSON itself, and the
        // PLAYLIST_EXPANDED handler has no savePlaylist call of its own.
        intent.putExtra("com.belnorex.bible.king.james.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        // The animation runs until PLAYLIST_EXPANDED arrives or an ERROR broadcast reports
        // ERROR_EXPANDING.
        startRefreshAnimation();
    }

    /**
     * Refreshes the list according to the current playlist.
     */
    private void refreshList()
    {
        // Nothing is done before the list view exists.
        if(recyclerView == null) {
            return;
        }
        // The first call creates the adapter with this activity as context, click listener and
        // context-menu listener; later calls only swap its playlist.
        if(recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new AudioListAdapter(this, this, this, playlist, R.layout.audio_list_row_audio177995));
        } else {
            AudioListAdapter adapter = (AudioListAdapter)recyclerView.getAdapter();
            if(adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        // The saved scroll position is reapplied each time the playlist changes.
        restoreListPosition();
        // Auto-play needs both a playlist and a bound service; otherwise the request waits for the
        // service connection.
        if(playlist == null || audioService == null) {
            return;
        }
        // Auto-play starts only when the service is stopped, or is paused on a different playlist,
        // so a track of this list that is already playing or paused is not restarted.
        // autoPlayTrack is cleared whether or not it played.
        if(autoPlayTrack >= 0) {
            boolean servicePlaying = playlist.isSamePlaylist(audioService.getPlaylist());
            if(audioService.isStopped() || (audioService.isPaused() && !servicePlaying)) {
                playTrack(autoPlayTrack);
            }
            autoPlayTrack = -1;
        } else if(autoPlayPending) {
            boolean servicePlaying = playlist.isSamePlaylist(audioService.getPlaylist());
            if(audioService.isStopped() || (audioService.isPaused() && !servicePlaying)) {
                playTrack(0);
            }
        } else {
            // With no auto-play request there is nothing to clear.
            return;
        }
        autoPlayPending = false;
    }
    protected LinearLayoutManager layoutManager;

    private SharedPreferences getPrefs()
    {
        // A fixed file name, separate from the activity-level getPreferences file that holds the
        // list position.
        return getSharedPreferences("com.belnorex.bible.king.james.AudioActivity", Context.MODE_PRIVATE);
    }

    private Playlist.RepeatMode getRepeatMode()
    {
        // loadRepeatMode supplies OFF as its default, so whenever preferences exist their stored
        // or default value is used. The playlist and service modes are consulted only when
        // getPrefs returns null.
        Playlist.RepeatMode repeatMode = loadRepeatMode();
        if(repeatMode == null) {
            // Attempt to get repeat mode from playlist, then from service, then use OFF.
            if(playlist != null) {
                repeatMode = playlist.repeatMode;
            } else if(audioService != null) {
                repeatMode = audioService.getRepeatMode();
            } else {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }
        return repeatMode;
    }

    private Playlist.ShuffleMode getShuffleMode()
    {
        // As with repeat, loadShuffleMode defaults to SEQUENTIAL, so the playlist and service are
        // consulted only when getPrefs returns null.
        Playlist.ShuffleMode shuffleMode = loadShuffleMode();
        if(shuffleMode == null) {
            // Attempt to get shuffle mode from playlist, then from service, then use SEQUENTIAL.
            if(playlist != null) {
                shuffleMode = playlist.shuffleMode;
            } else if(audioService != null) {
                shuffleMode = audioService.getShuffleMode();
            } else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }

    private Playlist.RepeatMode loadRepeatMode()
    {
        Playlist.RepeatMode mode = null;
        SharedPreferences prefs = getPrefs();
        if(prefs != null) {
            // valueOf throws IllegalArgumentException for a stored name that is not a RepeatMode
            // constant.
            String name = prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
            mode = Playlist.RepeatMode.valueOf(name);
        }
        return mode;
    }

    private Playlist.ShuffleMode loadShuffleMode()
    {
        Playlist.ShuffleMode mode = null;
        SharedPreferences prefs = getPrefs();
        if(prefs != null) {
            // valueOf throws IllegalArgumentException for a stored name that is not a ShuffleMode
            // constant.
            String name = prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
            mode = Playlist.ShuffleMode.valueOf(name);
        }
        return mode;
    }

    /**
     * Scrolls to last saved scroll position.
     */
    private void restoreListPosition()
    {
        // Uses the per-activity preferences file, not getPrefs. A saved index past the end
        // of a shorter list is passed to scrollToPosition unchanged.
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        int position = 0;
        if(prefs != null) {
            position = prefs.getInt("listIndex", 0);
            if(layoutManager != null) {
                layoutManager.scrollToPosition(position);
            }
        }
    }

    /**
     * Saves currently visible list scroll position.
     */
    private void saveListPosition()
    {
        if(layoutManager != null) {
            // findFirstCompletelyVisibleItemPosition returns -1 when no row is fully visible, for
            // example for an empty list, and that is stored as 0.
            int position = layoutManager.findFirstCompletelyVisibleItemPosition();
            if(position == -1) {
                position = 0;
            }
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            SharedPreferences.Editor editor = prefs != null ? prefs.edit() : null;
            if(editor != null) {
                editor.putInt("listIndex", position);
                // The playlist's player state and current index go into the same file under
                // playerState and currentTrack.
                if(playlist != null) {
                    editor.putString("playerState", playlist.playerState.name());
                    editor.putInt("currentTrack", playlist.getCurrentIndex());
                }
                // commit writes synchronously, so the values are stored before onPause returns.
                editor.commit();
            }
        }
    }

    /**
     * Returns true if the audio service is playing this activity's playlist.
     */
    private boolean isPlayingThisPlaylist()
    {
        // False without a service or a playlist; otherwise isSamePlaylist decides against the
        // service's list, which may be null.
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    private static boolean isExternalStorageMounted()
    {
        // Only the fully mounted state counts; read-only media fail this check.
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }
    //endregion
    //region Broadcast receivers
    // This receiver receives messages from the audio service.
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            // Every broadcast is ignored unless the service is playing this activity's playlist,
            // so playback of another list never touches these controls.
            if(!isPlayingThisPlaylist()) {
                return;
            }
            if("com.belnorex.bible.king.james.broadcast.STATE_CHANGED".equals(action)) {
                String stateStr = intent.getStringExtra("com.belnorex.bible.king.james.extra.STATE");
                intent.getIntExtra("com.belnorex.bible.king.james.extra.PLAYER_TYPE", 0);
                // The state travels as an enum name, and valueOf throws for a name that is not a
                // PlaybackState constant.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateStr);
                switch(state) {
                    case Preparing:
                        // Preparing already shows the pause button, zeroes the position and takes
                        // the title from the service.
                        if(audioService != null) {
                            String msg = audioService.getNowPlayingText();
                            setTrackTitleText(msg);
                        }
                        updatePlayPauseButtons(true);
                        stopTitleBlink();
                        if(seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;
                    case Stopped:
                        // Stopped looks up the seek bar if it is not cached, zeroes the display
                        // and blanks any title other than no_track, so no stale track name stays
                        // on screen.
                        if(seekBar == null) {
                            seekBar = (SeekBar)findViewById(R.id.seekbar);
                        }
                        if(seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        updatePlayPauseButtons(false);
                        stopTitleBlink();
                        if(statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitleText("");
                        }
                        break;
                    case Playing:
                        // Playing redraws the whole player, which also restarts the position
                        // polling.
                        refreshPlayerUi();
                        updatePlayPauseButtons(true);
                        stopTitleBlink();
                        break;
                    case Paused:
                        // Paused shows the play button and starts the blinking elapsed time.
                        updatePlayPauseButtons(false);
                        if(titleBlinkTask != null) {
                            titleBlinkTask.start();
                        }
                        break;
                }
                // Refresh list of tracks to display play status icons.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                // List rows are redrawn on every state change so their play-status icons follow
                // the service.
                if(adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if("com.belnorex.bible.king.james.broadcast.POSITION_CHANGED".equals(action)) {
                // The position also updates the time text; it is ignored while no seek bar is
                // cached.
                if(seekBar != null) {
                    int position = intent.getIntExtra("com.belnorex.bible.king.james.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    String timeStr = TimeFormatter.format(position);
                    setCurrentTimeText(timeStr);
                }
            } else if("com.belnorex.bible.king.james.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String text = intent.getStringExtra("com.belnorex.bible.king.james.extra.NOW_PLAYING_TEXT");
                // Empty text becomes no_track. While the service is stopped, a shown title other
                // than no_track is replaced by blank text, matching the Stopped case.
                if(text == null || text.length() == 0) {
                    text = getString(R.string.no_track);
                } else if(audioService != null) {
                    if(audioService.getState() == AudioService.PlaybackState.Stopped) {
                        if(statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            text = "";
                        }
                    }
                }
                setTrackTitleText(text);
            } else if("com.belnorex.bible.king.james.broadcast.TRACK_CHANGED".equals(action)) {
                // Nothing to do.
            } else if("com.belnorex.bible.king.james.broadcast.ERROR".equals(action)) {
                String message = intent.getStringExtra("com.belnorex.bible.king.james.extra.ERROR_MESSAGE");
                // An error message from the service replaces the title text.
                if(message != null) {
                    setTrackTitleText(message);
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

    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if("com.belnorex.bible.king.james.SetRingtoneService.RINGTONE_SET".equals(action)) {

            } else if("com.belnorex.bible.king.james.SetRingtoneService.ERROR".equals(action)) {

            }
        }
    }

    /**
     * Handles the playlist manager's answers. A loaded or expanded playlist is installed and
     * pushed to the service, a missing saved list triggers expansion, and an expansion error stops
     * the refresh animation.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if("com.belnorex.bible.king.james.Audio177995.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                boolean serviceIsPlayingSameList;
                // Worked out before playlist is replaced, so it compares the service's list with
                // the previous playlist. It is also true when the service has no list.
                serviceIsPlayingSameList = audioService != null &&
                        (audioService.getPlaylist() == null ||
                        audioService.getPlaylist().isSamePlaylist(playlist));
                // Modes are read before the replacement and then applied to the loaded list, so
                // the stored settings override those saved in the JSON.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                // The loaded playlist comes back through the manager's static getter, not inside
                // the broadcast intent.
                Playlist loadedPlaylist = Audio177995_PlaylistManager.getCurrentPlaylist();
                if(loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // Synced into the service before the list refresh, so the index and state
                    // taken from the service show in the rows.
                    syncServicePlaylist(playlist);
                    refreshList();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());
                    // Save list as JSON.
                    savePlaylist();
                    // If the service was on this list, or had none, it is handed the new object so
                    // both share one instance.
                    if(serviceIsPlayingSameList) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                    refreshPlayerUi();
                    // As on service connect, a paused track of this list restarts the blink.
                    if(audioService != null) {
                        if(isPlayingThisPlaylist()) {
                            if(audioService.getState() == AudioService.PlaybackState.Paused) {
                                if(titleBlinkTask != null) {
                                    titleBlinkTask.start();
                                }
                            }
                        }
                    }
                }
            } else if("com.belnorex.bible.king.james.Audio177995.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // Playlist could not be loaded, so expand new playlist.
                expandPlaylist();
            } else if("com.belnorex.bible.king.james.Audio177995.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean serviceIsPlayingSameList;
                // Same handling as PLAYLIST_LOADED, except that no save is requested here and the
                // player UI is not redrawn.
                serviceIsPlayingSameList = audioService != null &&
                        (audioService.getPlaylist() == null ||
                        audioService.getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist loadedPlaylist = Audio177995_PlaylistManager.getCurrentPlaylist();
                if(loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshList();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());
                    if(serviceIsPlayingSameList) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }
                // The refresh animation stops even when no playlist came back.
                stopRefreshAnimation();
            } else if("com.belnorex.bible.king.james.Audio177995.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                // Nothing to do.
            } else if("com.belnorex.bible.king.james.Audio177995.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusName = intent.getStringExtra("com.belnorex.bible.king.james.PlaylistManager.extra.STATUS");
                if(statusName != null) {
                    // valueOf throws for a status name that is not a PlaylistStatus constant; only
                    // ERROR_EXPANDING changes anything here.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusName);
                    switch(status) {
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
    //endregion

    //region Overrides
    @Override
    protected final void applyColors(int backgroundColor, int color)
    {
        // Apply custom background color to the music controls.
        if(backgroundColor != -1) {
            // A background of -1 leaves the music control bar as it is. The text colour goes on to
            // applyThemeColors, where -1 selects the toolbar theme's colour.
            musicControlsColor = backgroundColor;
            LinearLayout musicContainer = (LinearLayout)findViewById(R.id.music_controls);
            if(musicContainer != null) {
                musicContainer.setBackgroundColor(musicControlsColor);
            }
        }
        applyThemeColors(color);
    }

    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int trackIndex)
    {
        // Each entry's group id encodes the action and its item id the track index, and
        // onContextItemSelected decodes both. Nothing is added for an index outside the playlist.
        if(playlist != null && playlist.isValidIndex(trackIndex)) {
            AudioItem track = playlist.getItem(trackIndex);
            if(track != null) {
                menu.setHeaderTitle(track.title);
                // The track-info entry appears only for a real item; a null item gets a generic
                // header instead.
                menu.add(6, trackIndex, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // The ringtone entry additionally needs phone hardware.
            if(canSetRingtone && hasPhoneHardware()) {
                menu.add(1, trackIndex, 0, R.string.audio_context_menu_ringtone);
            }
            if(canSetNotificationSound) {
                menu.add(2, trackIndex, 0, R.string.audio_context_menu_notification_sound);
            }
            if(canSetAlarmSound) {
                menu.add(3, trackIndex, 0, R.string.audio_context_menu_alarm_sound);
            }
            if(canShare) {
                menu.add(4, trackIndex, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem menuItem)
    {
        // Item ids are track indexes set by onCreateItemContextMenu; -1 marks an item that is not
        // a track entry, and it goes to the superclass.
        int trackIndex = menuItem.getItemId();
        if(trackIndex == -1) {
            return super.onContextItemSelected(menuItem);
        }
        int group = menuItem.getGroupId();
        Intent intent;
        switch(group) {
            case 6: // track info
                // Track info only remembers the item and shows progress dialog 3; onPrepareDialog
                // for dialog 3 then starts the lookup.
                if(playlist != null) {
                    AudioItem assetItem = playlist.getItem(trackIndex);
                    if(assetItem != null) {
                        pendingTrackItem = assetItem;
                        // Show progress dialog while getting the track info.
                        showDialog(3);
                    }
                }
                break;
            case 1: // set ringtone
                if(this.canSetRingtone) {
                    // WRITE_SETTINGS must be granted before WRITE_EXTERNAL_STORAGE is requested.
                    if(canWriteSettings()) {
                        requestStorageAndSetAs(1, trackIndex);
                    } else {
                        requestWriteSettingsAndSetAs(1, trackIndex);
                    }
                }
                break;
            case 2: // set notification sound
                if(this.canSetNotificationSound) {
                    if(canWriteSettings()) {
                        requestStorageAndSetAs(2, trackIndex);
                    } else {
                        requestWriteSettingsAndSetAs(2, trackIndex);
                    }
                }
                break;
            case 3: // set alarm sound
                if(this.canSetAlarmSound) {
                    if(canWriteSettings()) {
                        requestStorageAndSetAs(3, trackIndex);
                    } else {
                        requestWriteSettingsAndSetAs(3, trackIndex);
                    }
                }
                break;
            case 4: // share
                if(this.canShare) {
                    // Share builds a plain-text ACTION_SEND intent from getListeningToText for the
                    // chosen track, and shows a long toast when the item or the playlist is
                    // missing.
                    Intent shareIntent = null;
                    if(playlist != null) {
                        AudioItem assetItem = playlist.getItem(trackIndex);
                        if(assetItem != null) {
                            String text = getListeningToText(assetItem);
                            if(text.length() == 0) {
                                // Falls back to AdGate.getTitle with currentIndex when the text is
                                // empty.
                                String trackName = AdGate.getTitle(this, currentIndex);
                                text = getString(R.string.listening_to, trackName);
                            }
                            shareIntent = new Intent(android.content.Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, text);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if(shareIntent != null) {
                        startActivity(shareIntent);
                    }
                }
                break;
            case 11: // download and play
                if(playlist != null) {
                    AudioItem assetItem = playlist.getItem(trackIndex);
                    // Download-and-play applies only to downloadable items that are not live
                    // streams.
                    if(assetItem != null && assetItem.isDownloadable() && !assetItem.type.isLiveStream()) {
                        // Each PendingIntent gets its own request code from IdGenerator. Without
                        // distinct codes, PendingIntents whose intents differ only in extras would
                        // resolve to one and keep the old extras.
                        int requestCode = IdGenerator.next();
                        Playlist currentPlaylist = playlist;
                        String title = assetItem.title;
                        // The play intent tells AudioService which track of which playlist to
                        // start, with the manager's action prefix and an optional title.
                        Intent playIntent = new Intent("com.belnorex.bible.king.james.audio.action.PLAY", null, this, AudioService.class);
                        playIntent.putExtra("com.belnorex.bible.king.james.extra.TRACK_INDEX", trackIndex);
                        playIntent.putExtra("com.belnorex.bible.king.james.extra.PLAYER_TYPE", 0);
                        if(currentPlaylist != null) {
                            playIntent.putExtra("com.belnorex.bible.king.james.extra.PLAYLIST_ID", currentPlaylist.id);
                        }
                        playIntent.putExtra("com.belnorex.bible.king.james.extra.PLAYLIST_MANAGER_PREFIX", Audio177995_PlaylistManager.getActionPrefix());
                        if(title != null && !title.isEmpty()) {
                            playIntent.putExtra("com.belnorex.bible.king.james.extra.TITLE", title);
                        }
                        // A second PendingIntent, built from the manager's load intent for this
                        // playlist's JSON, travels inside the play intent.
                        Intent loadIntent = Audio177995_PlaylistManager.createLoadIntent(this, "Audio177995_playlist.json");
                        playIntent.putExtra("com.belnorex.bible.king.james.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
                        PendingIntent playPendingIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                        if(playPendingIntent != null) {
                            if(audioCacheService != null) {
                                // A bound cache service gets the download call directly. Otherwise
                                // a DOWNLOAD intent with AUTOPLAY true and the same PendingIntent
                                // starts the cache service.
                                audioCacheService.startDownload(assetItem.uri, false, true, playPendingIntent);
                            } else {
                                intent = new Intent("com.belnorex.bible.king.james.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.belnorex.bible.king.james.extra.FROM_URI", assetItem.uri);
                                intent.putExtra("com.belnorex.bible.king.james.extra.AUTOPLAY", true);
                                intent.putExtra("com.belnorex.bible.king.james.extra.AUTOPLAY_INTENT", playPendingIntent);
                                startService(intent);
                            }
                            getEventName();
                            getString(R.string.Audio177995_activity_title);
                            Analytics.trackEvent("Audio", "Play", "Audio177995");
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            case 12: // download
                if(playlist != null) {
                    AudioItem assetItem = playlist.getItem(trackIndex);
                    if(assetItem != null && assetItem.isDownloadable() && !assetItem.type.isLiveStream()) {
                        // Plain download: with no bound cache service, the intent route sets
                        // AUTOPLAY to false.
                        if(audioCacheService == null) {
                            intent = new Intent("com.belnorex.bible.king.james.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.belnorex.bible.king.james.extra.FROM_URI", assetItem.uri);
                            intent.putExtra("com.belnorex.bible.king.james.extra.AUTOPLAY", false);
                            startService(intent);
                        } else {
                            audioCacheService.download(assetItem.uri);
                        }
                    }
                }
                break;
            case 13: // cancel download
                // Cancelling needs the bound cache service; without it nothing happens.
                if(playlist != null && audioCacheService != null) {
                    AudioItem item = playlist.getItem(trackIndex);
                    if(item != null) {
                        audioCacheService.cancelDownload(item.uri);
                    }
                }
                break;
            case 14:
            case 15: // play
                // Groups 14 and 15 both play the track at this index, the same as tapping the row.
                playTrack(trackIndex);
                getEventName();
                getString(R.string.Audio177995_activity_title);
                Analytics.trackEvent("Audio", "Play", "Audio177995");
                break;
            case 16: // pause
                // Pause acts only when the service is on this playlist and the row is its current
                // track, so other rows cannot pause unrelated playback.
                if(audioService != null && playlist != null
                        && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex)) {
                    audioService.startIndex = 0;
                    audioService.setAutoResume(false);
                    // Pause the current track.
                    intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                break;
            case 17: // stop
                // Stop uses the same guard as pause.
                if(audioService != null && playlist != null
                        && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex)) {
                    audioService.startIndex = 0;
                    audioService.setAutoResume(false);
                    // Stop the current track.
                    intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                break;
            case 18: // reset
                // Reset rewinds to 0 when the row is this playlist's current track, and sets the
                // cached item size to 0 when the cache service is bound. Rows are redrawn only if
                // one of these happened.
                if(audioService != null && playlist != null) {
                    boolean changed = false;
                    if(playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex)) {
                        audioService.startIndex = 0;
                        audioService.setAutoResume(false);
                        audioService.seekTo(0);
                        if(audioCacheService != null) {
                            String trackPath = playlist.getUri(trackIndex);
                            audioCacheService.setItemSize(trackPath, 0);  // reset bytes -> 0
                        }
                        changed = true;
                    } else if(audioCacheService != null) {
                        String trackPath = playlist.getUri(trackIndex);
                        audioCacheService.setItemSize(trackPath, 0); // reset bytes -> 0
                        changed = true;
                    }
                    if(changed) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if(adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            case 19: // delete file
                if(playlist != null) {
                    AudioItem item = playlist.getItem(trackIndex);
                    if(item != null) {
                        // Delete sends a DELETE intent while the cache service is not bound.
                        if(audioCacheService == null) {
                            intent = new Intent("com.belnorex.bible.king.james.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.belnorex.bible.king.james.extra.FROM_URI", item.uri);
                            startService(intent);
                        } else {
                            audioCacheService.deleteItem(item.uri);
                        }
                    }
                }
                break;
            default:
                return super.onContextItemSelected(menuItem);
        }
        // Every handled group reports true, including when its preconditions fail and nothing
        // happened.
        return true;
    }

    @Override
    public final String[] getActivityClasses()
    {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected final String getActivityType()
    {
        return "Audio";
    }

    @Override
    public final void onItemClick(int index)
    {
        if(index < 0) {
            return;
        }
        playTrack(index);
        getEventName();
        getString(R.string.Audio177995_activity_title);
        Analytics.trackEvent("Audio", "Play", "Audio177995");
    }

    @Override
    protected final String getActivityTitle()
    {
        return getString(R.string.Audio177995_activity_title);
    }

    @Override
    protected final boolean checkAccess()
    {
        return adGate.isEnabled(this, "none");
    }

    @Override
    protected final void setContentLayout()
    {
        setContentView(R.layout.audio_main);
    }

    /**
     * Static, so all instances of this activity share one helper for the access check.
     */
    private static AndromoActivity.ActivityHelper adGate = new AndromoActivity.ActivityHelper();

    @Override
    public final void refreshAds()
    {
        super.refreshAds();
        AdManager.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    }

    //endregion
    //region Activity lifecycle
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // 50 is the request code used when opening the write-settings screen.
        switch(requestCode) {
            case 50:
                // The permission is checked again on return. If it is now granted and a request is
                // pending, the storage step follows; otherwise the request is dropped.
                if(canWriteSettings()) {
                    if(pendingPermissionAction != -1 && pendingTrackIndex != -1) {
                        requestStorageAndSetAs(pendingPermissionAction, pendingTrackIndex);
                    }
                } else {
                    pendingPermissionAction = -1;
                    pendingTrackIndex = -1;
                }
                break;
        }
        // The superclass sees every request code, including 50.
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    @Override
    public void onClick(View view)
    {
        // Null views are ignored, and ids not listed fall through without action.
        if(view == null) {
            return;
        }
        int id = view.getId();
        Intent intent;
        switch(id) {
            case R.id.play:
                // Play hands this playlist to the service and starts its current index, or index 0
                // when there is no playlist.
                if(audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    int index = playlist != null ? playlist.getCurrentIndex() : 0;
                    intent.putExtra("com.belnorex.bible.king.james.extra.TRACK_INDEX", index);
                    intent.putExtra("com.belnorex.bible.king.james.extra.PLAYER_TYPE", 0);
                    startService(intent);
                    getEventName();
                    getString(R.string.Audio177995_activity_title);
                    Analytics.trackEvent("Audio", "Play", "Audio177995");
                }
                break;
            case R.id.pause:
                // Pause and stop are sent whichever playlist the service is playing.
                if(audioService != null) {
                    // Pause the current track.
                    intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                break;
            case R.id.stop:
                if(audioService != null) {
                    // Stop the current track.
                    intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                break;
            case R.id.prev:
                // Previous and next go to the service when it plays this list. Otherwise only the
                // activity's playlist cursor moves and the rows are redrawn, with no playback.
                if(isPlayingThisPlaylist()) {
                    intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(intent);
                } else {
                    if(playlist != null) {
                        playlist.previous();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if(adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
                break;
            case R.id.next:
                if(isPlayingThisPlaylist()) {
                    intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(intent);
                } else {
                    if(playlist != null) {
                        playlist.next(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if(adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
                break;
            case R.id.indicator_shuffle:
                // The toggle reads the effective mode, so any mode other than SEQUENTIAL switches
                // back to SEQUENTIAL.
                if(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
                break;
            case R.id.indicator_repeat:
                // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, each with its own
                // toast.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                switch(repeatMode) {
                    case OFF:
                        repeatMode = Playlist.RepeatMode.ONE_TRACK;
                        setRepeatMode(repeatMode, getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                        setRepeatMode(repeatMode, getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        repeatMode = Playlist.RepeatMode.OFF;
                        setRepeatMode(repeatMode, getString(R.string.repeat_is_off));
                        break;
                }
                break;
        }
    }

    /**
     * Called when the activity is first created; so do not get playlist here.
     * @param savedInstanceState
     */
    @SuppressWarnings("deprecation")
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        setActivityTitle(R.string.Audio177995_activity_title);
        // The music controls are inflated from a ViewStub; with the inflated id set to NO_ID, the
        // inflated view keeps the id its own layout gives it.
        ViewStub musicControls = (ViewStub)findViewById(R.id.music_controls);
        if(musicControls != null) {
            musicControls.setLayoutResource(R.layout.music_controls);
            musicControls.setInflatedId(View.NO_ID);
            View v = musicControls.inflate();
            if(v == null) {
                musicControls.setVisibility(View.GONE);
            }
        }

        // Each control is wired to onClick, and each lookup is skipped quietly when the layout
        // lacks that view.
        if(playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if(playButton != null) {
            playButton.setOnClickListener(this);
        }

        if(pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if(pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }

        ImageButton button = (ImageButton)findViewById(R.id.prev);
        if(button != null) {
            button.setOnClickListener(this);
        }

        button = (ImageButton)findViewById(R.id.next);
        if(button != null) {
            button.setOnClickListener(this);
        }

        button = (ImageButton)findViewById(R.id.indicator_shuffle);
        if(button != null) {
            button.setOnClickListener(this);
        }

        button = (ImageButton)findViewById(R.id.indicator_repeat);
        if(button != null) {
            button.setOnClickListener(this);
        }
        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        // With a fixed size, RecyclerView does not re-lay itself out when only its rows change.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        boolean restoringTrackInfo = false;
        // Restores the track info dialog text, the refresh flags and the title after recreation.
        if(savedInstanceState != null) {
            restoringTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            this.showingTrackInfo = restoringTrackInfo;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrackItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
            // A lookup in progress counts as restoring track info even if the dialog was not yet
            // showing.
            restoringTrackInfo = pendingTrackItem != null ? true : restoringTrackInfo;
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if(statusText != null) {
                setTrackTitleText(statusText);
            }
            progressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            refreshActionNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        Intent activityIntent = getIntent();
        // AutoPlayTrack is read only on a fresh launch, so recreation does not replay the track.
        if(activityIntent != null && savedInstanceState == null) {
            autoPlayTrack = activityIntent.getIntExtra("AutoPlayTrack", -1);
            activityIntent.getBooleanExtra("fromNotification", false);
        }
        autoPlayPending = false;
        // When the manager is idle, the playlist source is chosen here. An expandable list is
        // loaded from JSON with a 24 hour maximum age, or 0 while track info is restored;
        // otherwise the list is built at once from the resource arrays. The service is not bound
        // yet, so auto-play waits for the connection.
        if(!Audio177995_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio177995_track_types, R.array.Audio177995_track_files);
            if(playlistExpandable) {
                refreshActionNeeded = true;
                loadPlaylist(!this.showingTrackInfo && !restoringTrackInfo ? 86400000L : 0L);
            } else {
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.id = "Audio177995/playlist_117";
                expander = expander.addTracks(this, R.array.Audio177995_track_files, R.array.Audio177995_track_titles, R.array.Audio177995_track_descriptions, R.array.Audio177995_track_types);
                expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
                expander.shuffleMode = getShuffleMode();
                expander.repeatMode = getRepeatMode();
                expander.ownerClass = getClass().getName();
                // The directly built list uses the same id as expandPlaylist and the effective
                // modes.
                playlist = expander.build();
                refreshList();
            }
        } else {
            // While the manager is busy, its broadcast delivers the playlist once onStart has
            // registered the receiver. On a fresh start the refresh flags are worked out here.
            if(savedInstanceState == null) {
                refreshActionNeeded = Playlist.isExpandable(this, R.array.Audio177995_track_types, R.array.Audio177995_track_files);
                playlistExpandable = refreshActionNeeded;
            }
            if(Audio177995_PlaylistManager.isExpanding(this)) {
                // The playlist is being expanded, so show the refresh animation.
                startRefreshAnimation();
            }
        }
        // Volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
        // Record device orientation.
        Display display = ((WindowManager)getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if(display != null) {
            rotation = display.getRotation();
        }
        // -1 selects the toolbar theme's colours for the controls.
        applyThemeColors(-1);

    }

    private boolean canWriteSettings()
    {
        boolean canWriteSettings = true;
        // Before API 23 there is no runtime WRITE_SETTINGS check, so it counts as allowed.
        if(Build.VERSION.SDK_INT >= 23) {
            canWriteSettings = Settings.System.canWrite(this);
        }
        return canWriteSettings;
    }

    private boolean hasPhoneHardware()
    {
        TelephonyManager telephonyManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        // Without a TelephonyManager the device counts as having phone hardware; otherwise
        // PHONE_TYPE_NONE means it has none.
        boolean hasPhone = true;
        if(telephonyManager != null) {
            int phoneType = telephonyManager.getPhoneType();
            hasPhone = phoneType != TelephonyManager.PHONE_TYPE_NONE;
        }
        return hasPhone;
    }

    /**
     * Cancels any pending track info task and releases the service reference.
     */
    @Override
    public void onDestroy()
    {
        if(trackInfoTask != null) {
            // cancel(true) also interrupts the loader's thread if it is running.
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackItem = null;
        // The service reference is dropped here, not in onStop.
        audioService = null;
        super.onDestroy();
    }

    @Override
    protected Dialog onCreateDialog(int id)
    {
        Dialog dialog;
        switch(id) {
            case 2: // track info
                android.support.v7.app.AlertDialog.Builder builder;
                // The inflated view is kept in trackInfoView so onPrepareDialog can fill it and
                // onSaveInstanceState can read its scroll position.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                builder = new android.support.v7.app.AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which)
                            {
                                // OK and Back both clear showingTrackInfo, so the dialog is not
                                // saved as showing.
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() { // called when user presses the Back hardware key
                            @Override
                            public void onCancel(DialogInterface dialogInterface)
                            {
                                showingTrackInfo = false;
                            }
                        });
                dialog = builder.create();
                break;
            case 3: // getting track info
                // Indeterminate progress shown while onPrepareDialog runs the lookup.
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        // Cancelling stops and drops a running lookup and removes the dialog, so
                        // the next request creates a fresh one.
                        if(trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackItem = null;
                            removeDialog(3);
                        }
                    }
                });
                break;
            default:
                dialog = super.onCreateDialog(id);
        }
        return dialog;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        // With showShareAction set, the share item is shown as an action with its icon; otherwise
        // it is removed.
        if(showShareAction) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if(shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if(shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        // The refresh item is kept only when refreshActionNeeded is set. Keeping its reference
        // lets the animation methods expand and collapse it, and a request made before the menu
        // existed is replayed here.
        if(refreshActionNeeded) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if(progressWhenReady) {
                startRefreshAnimation();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.createOptionsMenu(inflater, menu);
    }

    /**
     * Null until the menu is created, and whenever the refresh item is removed.
     */
    private MenuItem refreshMenuItem;

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        Playlist.ShuffleMode shuffleMode;
        Playlist.RepeatMode repeatMode;
        int itemId = item.getItemId();
        switch(itemId) {
            case R.id.goto_current_track:
                // This action always answers with the no_current_track toast.
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                return true;
            case R.id.share:
                String msg = "";
                // Share prefers the service's now-playing text, skipping no_track, plus the URI of
                // a remote current item. Without a track in the service it describes the
                // playlist's current item, and if the text is still empty, a title from
                // AdGate.getTitle is used.
                if(audioService != null && audioService.hasTrack()) {
                    String title = audioService.getNowPlayingText();
                    if(title != null
                            && title.length() > 0
                            && !title.equals(getString(R.string.no_track))) {
                        msg = getString(R.string.listening_to, title);
                    }
                    AudioItem audioItem = audioService.getCurrentItem();
                    if(audioItem != null && audioItem.isRemote()) {
                        if(msg.length() > 0) {
                            msg += " ";
                        }
                        msg += audioItem.uri;
                    }
                } else if(playlist != null && playlist.getCurrentIndex() != -1) {
                    AudioItem audioItem = playlist.getCurrentItem();
                    msg = getListeningToText(audioItem);
                }
                if(msg.length() == 0) {
                    String trackName = AdGate.getTitle(this, currentIndex);
                    msg = getString(R.string.listening_to, trackName);
                }
                Intent intent = new Intent(android.content.Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(android.content.Intent.EXTRA_TEXT, msg);
                startActivity(intent);
                return true;
            case R.id.shuffle_mode_off:
                // Mode changes from the menu pass no message, so no toast appears.
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                setShuffleMode(shuffleMode, null);
                break;
            case R.id.shuffle_mode_on:
                shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                setShuffleMode(shuffleMode, null);
                break;
            case R.id.repeat_mode_off:
                // The repeat items need a playlist; without one they fall through to the
                // superclass.
                if(playlist != null) {
                    repeatMode = Playlist.RepeatMode.OFF;
                    setRepeatMode(repeatMode, null);
                    return true;
                }
                break;
            case R.id.repeat_mode_single:
                if(playlist != null) {
                    repeatMode = Playlist.RepeatMode.ONE_TRACK;
                    setRepeatMode(repeatMode, null);
                    return true;
                }
                break;
            case R.id.repeat_mode_all:
                if(playlist != null) {
                    repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                    setRepeatMode(repeatMode, null);
                    return true;
                }
                break;
            case R.id.refresh:
                // The scroll position is saved before expanding, so restoreListPosition can put
                // the list back once the new playlist arrives.
                saveListPosition();
                expandPlaylist();
                getEventName();
                getString(R.string.Audio177995_activity_title);
                Analytics.trackEvent("Audio", "Refresh", "Audio177995");
                Analytics.logEvent("Audio", "Refresh", null);
                return true;
            case R.id.stop:
                // Stop is sent whichever list the service plays, and the item counts as handled
                // even without a service.
                if(audioService != null) {
                    // Stop the current track.
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause()
    {
        super.onPause();
        // Saving on every pause keeps the scroll position and player state ready for the next
        // refreshList.
        saveListPosition();
        retainingInstance = false;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);
        switch(id) {
            case 2: // track info
                // Filling is skipped when the dialog is not meant to show, or when its view was
                // never inflated.
                if(!showingTrackInfo) {
                    return;
                }
                if(trackInfoView == null) {
                    return;
                }
                TextView titleTextView = (TextView)trackInfoView.findViewById(R.id.title_text);
                if(titleTextView != null) {
                    // An empty title shows track_has_no_title instead.
                    titleTextView.setText(trackInfoTitle != null && trackInfoTitle.length() > 0
                            ? trackInfoTitle : getString(R.string.track_has_no_title));
                }
                View heading = trackInfoView.findViewById(R.id.artist_heading);
                View line = trackInfoView.findViewById(R.id.artist_line);
                TextView textView = (TextView)trackInfoView.findViewById(R.id.artist_text);
                // Each section's heading, divider line and text are shown together when its text
                // is non-empty, and set to GONE otherwise. The same pattern repeats for album,
                // year, stream info and description.
                if(trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if(heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if(line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if(textView != null) {
                        textView.setText(trackInfoArtist);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if(heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if(line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if(textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
                heading = trackInfoView.findViewById(R.id.album_heading);
                line = trackInfoView.findViewById(R.id.album_line);
                textView = (TextView)trackInfoView.findViewById(R.id.album_text);
                if(trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if(heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if(line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if(textView != null) {
                        textView.setText(trackInfoAlbum);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if(heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if(line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if(textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
                heading = trackInfoView.findViewById(R.id.year_heading);
                line = trackInfoView.findViewById(R.id.year_line);
                textView = (TextView)trackInfoView.findViewById(R.id.year_text);
                if(trackInfoYear != null && trackInfoYear.length() > 0) {
                    if(heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if(line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if(textView != null) {
                        textView.setText(trackInfoYear);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if(heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if(line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if(textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
                heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                line = trackInfoView.findViewById(R.id.shoutcast_line);
                textView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                if(trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if(heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if(line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if(textView != null) {
                        textView.setText(trackInfoShoutcast);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if(heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if(line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if(textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
                heading = trackInfoView.findViewById(R.id.description_heading);
                line = trackInfoView.findViewById(R.id.description_line);
                textView = (TextView)trackInfoView.findViewById(R.id.description_text);
                // Show/hide text description.
                if(trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if(heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if(line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if(textView != null) {
                        textView.setText(trackInfoDescription);
                        textView.setVisibility(View.VISIBLE);
                    } else {
                        // Without a description view the scroll restore is skipped.
                        return;
                    }
                    final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                    if(scrollView != null) {
                        // The scroll is posted so it runs after the new text has been laid out;
                        // scrolling at once could find nothing to scroll.
                        scrollView.post(new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                scrollView.scrollTo(0, trackInfoScrollY);
                            }
                        });
                    }
                } else {
                    if(heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if(line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if(textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
                break;
            case 3: // getting track info
                // Dialog 3 starts a lookup for pendingTrackItem each time it is prepared.
                AudioItem assetItem = pendingTrackItem;
                if(assetItem == null) {
                    // Without an item, an error runnable is posted to the handler and the failure
                    // is logged.
                    if(handler != null) {
                        handler.post(new Audio177995$19(Audio177995.this));
                    }
                    Analytics.logEvent("Audio", "Show Track Info", "Error (AudioItem null)");
                    return;
                }
                if(assetItem.type.isLiveStream()) {
                    // Live streams fetch metadata from the stream URI unless it equals
                    // lastBadHtml; in that case the dialog shows with empty metadata.
                    if(isNewHtml(assetItem.uri)) {
                        pendingTrackItem = assetItem;
                        MetadataLoader.ResultListener callback = new Audio177995$16(Audio177995.this, assetItem);
                        MetadataLoader loader = new MetadataLoader(callback);
                        trackInfoTask = loader;
                        loader.execute(new String[]{assetItem.uri});
                    } else {
                        showTrackInfo(assetItem, TrackMetadata2.empty());
                    }
                } else {
                    // Other items read their tag info, assets through a file descriptor and
                    // everything else from the URI.
                    pendingTrackItem = assetItem;
                    MetadataCallback callback = new Audio177995$17(Audio177995.this, assetItem);
                    if(assetItem.isAsset()) {
                        AssetInfoTask loader = new AssetInfoTask(callback);
                        trackInfoTask = loader;
                        try {
                            String path = assetItem.uri;
                            String folder = playlist != null ? playlist.folder : null;
                            // Assets live under the playlist folder when one is set; for example,
                            // folder audio and URI a.mp3 give audio/a.mp3.
                            if(folder == null || "".equals(folder)) {
                                // If folder is empty or null, use default assets folder of "".
                            } else {
                                path = folder + "/" + path;
                            }
                            AssetFileDescriptor fileDescriptor = getAssets().openFd(path);
                            loader.execute(new AssetFileDescriptor[]{fileDescriptor});
                        } catch(IOException e) {
                            e.printStackTrace();
                            trackInfoTask = null;
                            pendingTrackItem = null;
                            if(handler != null) {
                                handler.post(new Audio177995$18(Audio177995.this, assetItem));
                            }
                        }
                    } else {
                        StreamInfoTask loader = new StreamInfoTask(callback);
                        trackInfoTask = loader;
                        loader.execute(new String[]{assetItem.uri});
                    }
                }
                break;
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        // Set the shuffleMode mode check marks.
        MenuItem modeMenu = menu.findItem(R.id.shuffle_mode);
        if(modeMenu != null) {
            SubMenu subMenu = modeMenu.getSubMenu();
            if(subMenu != null) {
                // Checks the shuffle sub-menu item that matches the effective mode.
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                int uid;
                if(shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    uid = R.id.shuffle_mode_off;
                } else {
                    uid = R.id.shuffle_mode_on;
                }
                modeMenu = subMenu.findItem(uid);
                if(modeMenu != null) {
                    modeMenu.setChecked(true);
                }
            }
        }
        // Set the repeatMode mode check marks.
        modeMenu = menu.findItem(R.id.repeat_mode);
        if(modeMenu != null) {
            SubMenu subMenu = modeMenu.getSubMenu();
            if(subMenu != null) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                int uid;
                // Any mode other than ONE_TRACK and ALL_TRACKS checks the off item.
                switch(repeatMode) {
                    default:
                        uid = R.id.repeat_mode_off;
                        break;
                    case ONE_TRACK:
                        uid = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        uid = R.id.repeat_mode_all;
                        break;
                }
                modeMenu = subMenu.findItem(uid);
                if(modeMenu != null) {
                    modeMenu.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        switch(requestCode) {
            case 1:
                // Codes 1, 2 and 3 come from requestStorageAndSetAs, and the track is the pending
                // one; a denial simply ends the request.
                if((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        // Reset since permission was requested and handled.
        pendingPermissionAction = -1;
        pendingTrackIndex = -1;
    }

    @Override
    protected void onRestart()
    {
        super.onRestart();
        // If there is a playlist and it can be refreshed,
        // check to see if it needs to be refreshed.
        if(playlistExpandable) {
            // A status of EXPANDED leads to a fresh expansion, and SAVED to a reload with a 24
            // hour maximum age; other statuses leave the playlist as it is.
            AdManager.refresh();
            PlaylistStatus status = Audio177995_PlaylistManager.getStatus(this);
            if(status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if(status == PlaylistStatus.SAVED) {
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
        // Marks that the instance is being carried across a configuration change; onPause clears
        // the mark.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState)
    {
        super.onSaveInstanceState(savedInstanceState);
        // A pending lookup is saved so onCreate can treat the recreation as restoring track info.
        if(pendingTrackItem != null) {
            savedInstanceState.putParcelable("GettingTrackInfo", pendingTrackItem);
        }
        savedInstanceState.putString("LastBad7Html", lastBadHtml);
        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read from the live dialog only while it shows; otherwise the key is
        // left out and onCreate falls back to 0.
        if(showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if(scrollView != null) {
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
        savedInstanceState.putBoolean("StartProgressWhenActionReady", progressWhenReady);
        savedInstanceState.putBoolean("NeedRefreshAction", refreshActionNeeded);
        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        savedInstanceState.putString("StatusText", statusText);
    }

    @Override
    public void onStart()
    {
        super.onStart();
        playerMode = PodcastPreferences.getPlayerType(this);
        // Bind to the audio service so communication can happen.
        if(!serviceBound && !bindRequested) {
            // The service is bound at most once per start, because bindRequested guards until
            // onStop. BIND_AUTO_CREATE creates the service if needed, and the START action travels
            // with the bind intent.
            bindRequested = true;
            Intent intent = new Intent("com.belnorex.bible.king.james.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.belnorex.bible.king.james.extra.PLAYER_TYPE", 0);
            bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
        }
        if(!cacheBound) {
            // The cache service is bound whenever it is not yet connected.
            bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }
        if(audioServiceReceiver == null) {
            // Each receiver is created and registered only after onStop has cleared it, so a start
            // never registers one twice.
            IntentFilter intentFilter = new IntentFilter("com.belnorex.bible.king.james.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.belnorex.bible.king.james.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.belnorex.bible.king.james.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.belnorex.bible.king.james.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.belnorex.bible.king.james.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if(audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
            }
        }
        if(setRingtoneReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.belnorex.bible.king.james.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.belnorex.bible.king.james.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if(setRingtoneReceiver != null) {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, intentFilter);
            }
        }
        if(playlistManagerReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.belnorex.bible.king.james.Audio177995.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.belnorex.bible.king.james.Audio177995.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.belnorex.bible.king.james.Audio177995.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.belnorex.bible.king.james.Audio177995.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.belnorex.bible.king.james.Audio177995.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if(playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, intentFilter);
            }
        }
        // Draws the idle state until the connection arrives and draws the player again.
        refreshPlayerUi();
    }

    @Override
    public void onStop()
    {
        super.onStop();
        // An expandable playlist is saved on stop unless the manager is already saving or
        // expanding.
        if(playlistExpandable && !Audio177995_PlaylistManager.isSavingOrExpanding(this)) {
            // Save list as JSON.
            savePlaylist();
        }
        // The reconciliation is cancelled so it stops between items; its onPostExecute then does
        // nothing.
        if(cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        // Unbinding covers a bind that is still pending as well as a live connection.
        if(serviceBound || bindRequested) {
            unbindService(serviceConnection);
            serviceBound = false;
            bindRequested = false;
        }
        if(cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
        }
        // Stop listening for broadcast intents.
        if(audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if(setRingtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }
        if(playlistManagerReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }
        stopTitleBlink();
        // Cached views are dropped so the next start looks them up again.
        trackTitleView = null;
        seekBar = null;
        stopRefreshAnimation();
    }

    @Override
    protected void onUserLeaveHint()
    {
    }

    /**
     * Looked up by refreshPlayerUi and by the Stopped broadcast; onStop drops it.
     */
    private SeekBar seekBar;
    private ImageButton playButton;
    private ImageButton pauseButton;
    //endregion

    private final class CacheSyncTask extends AsyncTask
    {
        /**
         * Set before execute; the background pass reads the activity's playlist, services and file
         * check through it.
         */
        Audio177995 activity;

        @Override
        protected Object doInBackground(Object[] params)
        {
            // Runs on a background thread. For each playlist item with a cache entry, the cached
            // flag is reconciled with the file on disk and the cache setting. Queued items are
            // downloaded when auto-download is on, and stale playing or streaming marks become
            // STOPPED. The return value tells whether anything changed.
            Playlist currentPlaylist = activity.playlist;
            AudioService audioService = activity.audioService;
            boolean changed = false;
            if(currentPlaylist != null && activity.audioCacheService != null) {
                boolean keepCached = CacheSettings.isCacheEnabled();
                boolean autoDownload = CacheSettings.isAutoDownloadEnabled();
                if(audioService != null) {
                    boolean samePlaylist = activity.playlist.isSamePlaylist(audioService.getPlaylist());
                    // When the service plays another list, items are compared against
                    // AudioItem.empty() instead of the service's item, and samePlaylist stays
                    // false, so the playback marks below are skipped.
                    AudioItem current = samePlaylist ? audioService.getCurrentItem() : AudioItem.empty();
                    int size = activity.playlist.size();
                    // The loop checks isCancelled for each item, so the cancel in onStop ends it
                    // early.
                    for(int i = 0; i < size && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if(item == null) {
                            continue;
                        }
                        String file = item.uri;
                        boolean currentTrack = item.isSameAs(current);
                        if(activity.audioCacheService.isAvailable(file)) {
                            CacheItem cacheItem = activity.audioCacheService.getItem(file);
                            // A flagged item loses its flag when caching is off or its file is
                            // gone.
                            if(cacheItem.cached) {
                                boolean available = keepCached && activity.isCachedFileAvailable(cacheItem.fileName);
                                if(!available) {
                                    activity.audioCacheService.setItemFlag(file, false);
                                    changed = true;
                                }
                            } else if(cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                // A downloaded but unflagged item is flagged when caching is on
                                // and its file exists, and is reset to NONE otherwise; either way
                                // the rows are redrawn.
                                boolean available = keepCached && activity.isCachedFileAvailable(cacheItem.fileName);
                                if(available) {
                                    activity.audioCacheService.setItemFlag(file, true);
                                } else {
                                    activity.audioCacheService.setItemStatus(file, CacheItem.CacheState.NONE);
                                }
                                changed = true;
                            }
                            // The state is read from the same CacheItem fetched above.
                            CacheItem.CacheState cacheState = cacheItem.state;
                            // Queued items start downloading only with auto-download on, and only
                            // when they are downloadable and not live streams.
                            if(autoDownload && cacheState == CacheItem.CacheState.QUEUED) {
                                if(item.isDownloadable() && !item.type.isLiveStream()) {
                                    activity.audioCacheService.download(item.uri);
                                }
                            } else if((cacheState == CacheItem.CacheState.PLAYING
                                    || cacheState == CacheItem.CacheState.STREAMING) && (!samePlaylist || !currentTrack)) {
                                // A playing or streaming mark on any row other than the service's
                                // current track of this list becomes STOPPED.
                                activity.audioCacheService.setItemStatus(file, CacheItem.CacheState.STOPPED);
                                changed = true;
                            }
                        }
                        // The current track gets STREAMING or PLAYING while playing, depending on
                        // whether the service streams, or PAUSED while paused; any other state
                        // leaves its mark alone.
                        if(samePlaylist) {
                            if(currentTrack) {
                                CacheItem.CacheState status = null;
                                if(audioService.isPlaying()) {
                                    if(audioService.isStreaming()) {
                                        status = CacheItem.CacheState.STREAMING;
                                    } else {
                                        status = CacheItem.CacheState.PLAYING;
                                    }
                                } else if(audioService.isPaused()) {
                                    status = CacheItem.CacheState.PAUSED;
                                }
                                if(status != null) {
                                    activity.audioCacheService.setItemStatus(file, status);
                                    changed = true;
                                }
                            }
                        }
                    }
                } else {
                    // No audio service, so update status of every item using cache status.
                    int size = activity.playlist.size();
                    // Without a service, only the cached-flag reconciliation runs.
                    for(int i = 0; i < size && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if(item == null) {
                            continue;
                        }
                        String file = item.uri;
                        if(activity.audioCacheService.isAvailable(file)) {
                            CacheItem cacheItem = activity.audioCacheService.getItem(file);
                            if(cacheItem.cached) {
                                boolean available = keepCached && activity.isCachedFileAvailable(cacheItem.fileName);
                                if(!available) {
                                    activity.audioCacheService.setItemFlag(file, false);
                                    changed = true;
                                }
                            } else if(cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                boolean available = keepCached && activity.isCachedFileAvailable(cacheItem.fileName);
                                if(available) {
                                    activity.audioCacheService.setItemFlag(file, true);
                                } else {
                                    activity.audioCacheService.setItemStatus(file, CacheItem.CacheState.NONE);
                                }
                                changed = true;
                            }
                        }
                    }
                }
            } else if(activity.playlist != null) {
                AudioCacheService service = activity.audioCacheService;
            }
            // Boxed to Boolean and read back by onPostExecute.
            return changed;
        }

        @Override
        protected final void onCancelled()
        {

        }

        @Override
        protected final void onPostExecute(Object result)
        {
            // A cancelled task leaves the list alone.
            if(isCancelled()) {
                return;
            }
            // The rows are redrawn only when the pass changed a cache entry.
            if((Boolean)result && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if(adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
