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
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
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
* Activity to play an interactive audio playlist.
*/
public class Audio177986 extends AndromoActivity implements View.OnClickListener,
        AudioListAdapter.ContextMenuListener, AudioListAdapter.ItemClickListener {
    private static boolean initialized = true;
    int playingIndex = -1;

    /**
    * Background color of the music controls.
    */
    private int controlsBackgroundColor;
    // UI references.
    private TextView trackTitleView;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private SeekBar seekBar;
    private MenuItem refreshMenuItem;
    protected RecyclerView playlistView;
    /**
     * applyThemeColors replaces this value. It is kept only when no color is given and the theme
     * has no toolbar theme.
     */
    private int playColor = -536870913;
    private int indicatorColor = -536870913;
    /**
    * Toast for showing messages. This is reused so messages replace each other.
    */
    private Toast toast = null;
    /**
    * Cache service
    */
    private AudioCacheService cacheService;
    private boolean cacheBound;
    /**
    * Reference to the audio service.
    */
    private AudioService audioService;
    /**
    * True if the audio service has been bound, false otherwise.
    */
    private boolean serviceBound = false;
    /**
     * Set when a bind is requested, so onStart does not request a second bind while one is
     * pending. It is reset in onStop together with the unbind.
     */
    private boolean serviceBinding = false;
    /**
    * Last known status text (to show when media is stopped).
    */
    private String statusText;
    /**
    * Broadcast receiver to handle intents from AudioService.
    */
    private AudioServiceReceiver audioStateReceiver;
    /**
    * Broadcast receiver to handle intents from SetRingtoneService.
    */
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private LocalBroadcastManager broadcastManager;
    /**
    * Layout manager for the RecyclerView.
    */
    protected LinearLayoutManager layoutManager;
    /**
    * Most recent player type.
    */
    private PlayerType playerType = PlayerType.STREAM;
    /**
    * The current list of audio items and related data for this activity.
    */
    private Playlist playlist;
    /**
     * Context-menu switches: ringtone, notification and alarm off, share on. buildContextMenu and
     * onContextItemSelected both check them.
     */
    private boolean ringtoneMenuEnabled = false;
    private boolean notificationMenuEnabled = false;
    private boolean alarmMenuEnabled = false;
    private boolean shareMenuEnabled = true;
    private boolean shareOnActionBar = true;
    private boolean titleBlinkVisible = false;
    /**
     * Each tick flips the current-time view between visible and invisible, so a paused track's
     * time blinks. The flag starts false, so the first tick hides the view. stopTitleBlink stops
     * the timer and leaves the view visible.
     */
    private BlinkTimer titleBlinker = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(titleBlinkVisible ? View.VISIBLE : View.INVISIBLE);
                titleBlinkVisible = !titleBlinkVisible;
            }
        } // end run
    });
    /**
    * Handler used to post work to the UI thread.
    */
    private final Handler handler = new Handler();
    /**
    * Updates the seekbar as the track plays.
    */
    private Runnable seekUpdater = new Runnable() {
        @Override
        public final void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int pos = audioService.getPosition();
                    // -1 means the service has no position, and the time text shows 0:00.
                    if (pos != -1) {
                        seekBar.setProgress(pos);
                        setCurrentTimeText(TimeFormatter.format(pos));
                    } else {
                        seekBar.setProgress(pos);
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        // The chain runs only while the service reports playing. updateSeekBar or
                        // a Playing broadcast starts a new one.
                        seekBar.postDelayed(seekUpdater, 1000L);
                    }
                } // end if there's a seek bar
            } /* end if there's a service */
        }
    };
    /**
    * Rotation of the display.
    */
    private int displayRotation = -1;
    /**
     * Asks for track 0 to play once both the list and the service are ready; it is cleared after
     * use.
     */
    private boolean autoPlayPending;
    private boolean retainingInstance;
    private static AndromoActivity.ActivityHelper activityHelper = new AndromoActivity.ActivityHelper();
    /**
     * True when the refresh indicator was requested before the menu existed.
     */
    private boolean startProgressWhenReady;
    /**
     * Decides whether the refresh menu item is kept. It is saved in the instance state.
     */
    private boolean refreshNeeded;
    private CacheSyncTask cacheSyncTask;
    private boolean playlistExpandable;
    /**
     * -1 means no specific track was requested by the launching intent.
     */
    private int autoPlayTrack = -1;
    /**
    * Service connection monitors the connection to the audio service.
    */
    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            // The binder carries a reference to the service rather than the service itself. The
            // cast assumes every binder delivered here is a ServiceBinder.
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            serviceBound = true;
            // Update controls and audio state flags.
            updateSeekBar();
            // Blink the time if the service is paused for the current playlist.
            if (audioService != null) {
                if (isServicePlayingPlaylist() && (audioService.getState() == AudioService.PlaybackState.Paused)) {
                    if (titleBlinker != null) {
                        titleBlinker.start();
                    }
                } // end if we're paused
            } /* end if we have a service */
            // If the playlist is null or the service is not connected, skip the rest.
            if ((playlist != null) && (audioService != null)) {
                // If the service does not have a playlist, assign the current one. Otherwise, load it.
                Playlist servicePlaylist = audioService.getPlaylist();
                // An empty list in the service counts as no list, so this activity's list replaces
                // it. A different list in the service is left alone; this activity then only shows
                // its own selection.
                if ((servicePlaylist == null) || (servicePlaylist.size() == 0)) {
                    // Assign the current playlist.
                    audioService.setPlaylist(playlist);
                    // Retry count and stop-after-current are reset whenever the service is given a
                    // list from here, so state from an earlier list does not carry over.
                    audioService.startIndex = 0;
                    audioService.setAutoResume(false);
                } else if (playlist.isSamePlaylist(servicePlaylist)) { // end if the service doesn't have a list
                    // Use the service's playlist.
                    playlist = servicePlaylist;
                    audioService.startIndex = 0;
                    audioService.setAutoResume(false);
                    // Update the adapter if possible
                    AudioListAdapter adapter = (AudioListAdapter) playlistView.getAdapter();
                    if (adapter != null) adapter.setPlaylist(servicePlaylist);
                } // end else if we need to load the service's playlist
                // Autoplay the requested track, if necessary.
                if (autoPlayTrack >= 0) {
                    // A track number from the launching intent takes priority over the generic
                    // autoplay flag. Both are cleared so a later reconnection does not restart
                    // playback. Unlike refreshPlaylistView, this path does not check whether the
                    // service is already playing.
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } // end if we need to autoplay a requested track
                else if (autoPlayPending) {
                    playTrack(0);
                    autoPlayPending = false;
                } // end else if we need to autoplay
            } // end if there's a playlist and a service
            // Update the shuffle and repeat indicators for the playlist.
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        } // end onServiceConnected()

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            serviceBound = false;
        } // end onServiceDisconnected()
    }; // end serviceConnection
    /**
    * Cache service connection monitors the connection to the audio cache service.
    */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            cacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheBound = true;
            // The cache index file is shared by name, while the playlist cache file name is
            // specific to this activity.
            cacheService.setCurrentFile("audio_cache.dat");
            cacheService.mergeAndDelete("Audio177986_cache.dat");
            cacheSyncTask = new CacheSyncTask();
            cacheSyncTask.activity = Audio177986.this;
            cacheSyncTask.execute();
        } // end onServiceConnected()

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            cacheBound = false;
            playlistHolder = null;
        } // end onServiceDisconnected()
    }; // end cacheConnection
    /**
    * The stream uri whose mp3 info query last failed.
    */
    volatile String lastBadHtml;
    /**
    * The item for which metadata is currently being loaded.
    */
    AudioItem pendingItem;
    /**
    * Task to get metadata such as MP3 info.
    */
    TrackInfoTask infoTask;
    /**
    * True if showing track information, false otherwise.
    */
    boolean showingTrackInfo;
    /**
    * The track title to show in the track info dialog.
    */
    String trackInfoTitle;
    /**
    * The track album to show in the track info dialog.
    */
    String trackInfoAlbum;
    /**
    * The track artist to show in the track info dialog.
    */
    String trackInfoArtist;
    /**
    * The track year to show in the track info dialog.
    */
    String trackInfoYear;
    /**
    * The shoutcast metadata text to show in the track info dialog.
    */
    String trackInfoShoutcast;
    /**
    * The track description to show in the track info dialog.
    */
    String trackInfoDescription;
    /**
    * The view to show in the track info dialog.
    */
    private View trackInfoView;
    /**
    * The current scroll position of the track info dialog.
    */
    int trackInfoScrollY;
    private TrackInfoLoader playlistHolder;

    @Override
    protected final void setContentLayout() {
        setContentView(R.layout.audio_main);
    }

    @Override
    public final String[] getActivityClasses() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected final String getActivityType() {
        return "Audio";
    }

    private static String getAnalyticsEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Example: title "T", album "A", artist "B", year "Y" gives "T (A, B, Y)". Artist and year
     * only give "T (B, Y)", and year only gives "T (Y)". A remote item then gets a space and its
     * file name. The result is always wrapped in the listening_to string, even when it is empty.
     */
    private String getListeningToText(AudioItem item) {
        String text = "";
        if (item != null) {
            String title = item.title;
            if ((title != null) && (title.length() > 0)) {
                String album = item.album;
                String artist = item.artist;
                String year = item.year;
                boolean hasAlbum = ((album != null) && (album.length() > 0));
                boolean hasArtist = ((artist != null) && (artist.length() > 0));
                boolean hasYear = ((year != null) && (year.length() > 0));
                if (hasAlbum || hasArtist || hasYear) {
                    title += " (";
                    if (hasAlbum) {
                        title += album;
                        if (hasArtist) {
                            title += ", " + artist;
                        } // end if we have an album and artist
                        if (hasYear) {
                            title += ", " + year;
                        } // end if we have an album and year
                    } // end if we have an album
                    else if (hasArtist) { /* don't have album */
                        title += artist;
                        if (hasYear) {
                            title += ", " + year;
                        } // end if we have artist and year
                    } // end else if we have an artist
                    else if (hasYear) { /* don't have an album or an artist */
                        title += year;
                    } // end else if we only have a year
                    title += ")";
                } // end if we have an album or an artist or a year
                if (item.isRemote()) {
                    if (title.length() > 0) {
                        title += " ";
                    } // end if the metadata-based title isn't empty
                    title += item.uri;
                } // end if the file name points to internet resource
                text = title;
            } // end if the item has a metadata-based title
            else { /* item does not have a metadata-based title */
                // Without a metadata title only the file name is used. If that is empty too, the
                // message wraps an empty string.
                String fileName = item.uri;
                if ((fileName != null) && (fileName.length() > 0)) {
                    text = item.uri;
                } // end if the item has a file name
            } // end else if we have no metadata-based title
        } // end if we have an audio item
        String message = getString(R.string.listening_to, text);
        return message;
    } // end getListeningToText()

    /**
     * The maximum age goes to the manager: 0 forces a reload, 86400000 allows a saved list up to
     * one day old. The outcome arrives as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast.
     */
    private void loadPlaylist(long maxAgeMs) {
        // Create an intent to load the playlist.
        Intent intent = new Intent("com.belnorex.bible.king.james.Audio177986.PlaylistManager.action.LOAD", null, this,
                Audio177986_PlaylistManager.class);
        intent.putExtra("com.belnorex.bible.king.james.PlaylistManager.extra.FILENAME", "Audio177986_playlist.json");
        intent.putExtra("com.belnorex.bible.king.james.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMs);
        // Start the service.
        startService(intent);
    } // end loadPlaylist()

    /**
     * If the menu does not exist yet, the request is kept in startProgressWhenReady.
     * onCreateOptionsMenu calls this again once the item exists, which clears the flag.
     */
    private void startRefreshing() {
        boolean startWhenReady = (refreshMenuItem == null);
        // Show the refresh indicator if the refresh menu item is ready.
        if (refreshMenuItem != null) MenuItemCompat.expandActionView(refreshMenuItem);
        startProgressWhenReady = startWhenReady;
    } // end startRefreshing()

    /**
     * Also cancels a start that was still waiting for the menu.
     */
    private void stopRefreshing() {
        // Hide the refresh indicator if the refresh menu item is ready.
        if (refreshMenuItem != null) MenuItemCompat.collapseActionView(refreshMenuItem);
        startProgressWhenReady = false;
    } // end stopRefreshing()

    /**
     * Looks up the seek bar on every call because onStop drops the reference. With the service on
     * this list the controls follow its state; otherwise everything resets to "no track" and the
     * bar is disabled.
     */
    private void updateSeekBar() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if ((audioService != null) && isServicePlayingPlaylist()) {
                seekBar.setEnabled(true);
                if (audioService.hasTrack()) {
                    int max = audioService.getDuration();
                    seekBar.setMax(max);
                    // The service's text replaces the title only when trackTitleView is null or
                    // the status is missing or "no track". playTrack clears trackTitleView so this
                    // check passes. An error message set by the receiver is kept.
                    if ((trackTitleView == null) || ((statusText == null) || statusText.equals(getString(R.string.no_track)))) setTrackTitle(audioService.getNowPlayingText());
                    int seekPos = audioService.getPosition();
                    String str = "0:00";
                    // A position of -1 means the service has none, and the bar and time text show
                    // 0.
                    if (seekPos != -1) {
                        seekBar.setProgress(seekPos);
                        str = TimeFormatter.format(seekPos);
                    } // end if there's a position
                    else {
                        seekBar.setProgress(0);
                    } // end else no position
                    setCurrentTimeText(str);
                    int pos = audioService.getDuration();
                    str = "0:00";
                    if (pos != -1) {
                        str = TimeFormatter.format(pos);
                    } // end if there's a length
                    setTotalTimeText(str);
                    boolean isPlaying = audioService.isPlaying();
                    // Starts the once-per-second updater, which keeps reposting itself while the
                    // service is playing.
                    if (isPlaying) seekBar.postDelayed(seekUpdater, 1000L);
                } // end if there is an active item
                else { /* there is no active item */
                    seekBar.setProgress(0);
                } // end else there is no active item
                // The listener is replaced on every call.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    /**
                    * Seek to the position indicated by the seek bar.
                    */
                    @Override
                    public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        // Detect changes that were not caused programmatically.
                        if (fromUser) {
                            // Only user drags reach this point. The service seeks only when it is
                            // on this list, but the time text follows the thumb either way.
                            if (audioService != null) {
                                // Make sure the service is playing the playlist.
                                if (isServicePlayingPlaylist()) {
                                    // Set the position of the service.
                                    audioService.seekTo(progress);
                                } // end if the service is playing the playlist
                                // Update the current time text to reflect the new position.
                                setCurrentTimeText(TimeFormatter.format(progress));
                            } /* end if there's a service */
                        } // end if change was user-initiated
                    } // end onProgressChanged()

                    @Override
                    public final void onStartTrackingTouch(SeekBar seekBar) {
                        // Not used.
                    } // end onStartTrackingTouch()

                    @Override
                    public final void onStopTrackingTouch(SeekBar seekBar) {
                        // Not used.
                    }
                });
                boolean isPlaying = audioService.isPlaying();
                updatePlayPauseButtons(isPlaying);
            } // end if the service has the playlist
            else { // There is no service or it is playing a different playlist.
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTrackTitle(getString(R.string.no_track));
                stopTitleBlink();
                // The list is redrawn to match the reset controls.
                RecyclerView.Adapter adapter = playlistView.getAdapter();
                if (adapter != null) adapter.notifyDataSetChanged();
            } // end else there is no service or a different playlist
        } /* end if the seek bar is not null */
    } // end updateSeekBar()

    /**
     * The stop and visibility reset happen only when both the timer and the time view exist.
     */
    private void stopTitleBlink() {
        if ((titleBlinker != null) && (currentTimeView != null)) {
            titleBlinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        } // end if blinker and text view are not null
    } // end stopTitleBlink()

    /**
     * False for null and for a value equal to lastBadHtml.
     */
    private boolean isNewHtml(String html) {
        // Check for null which indicates a network error.
        boolean isNew = ((html != null) && (!html.equals(lastBadHtml)));
        return isNew;
    } // end isNewHtml()

    /**
     * Runs when metadata loading ends. It clears infoTask and pendingItem first, so the progress
     * dialog's cancel listener finds no task, then posts the dialog swap to the handler.
     */
    private void showTrackInfoDialog(final AudioItem item, final TrackMetadata2 metadata) {
        // Clear the task and item.
        infoTask = null;
        pendingItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    // Remove the old progress dialog and show the track info dialog.
                    Audio177986.this.removeDialog(3);
                    // Build the metadata string.
                    String shoutcast = "";
                    // A reference comparison: only metadata that is the very object returned by
                    // TrackMetadata2.empty() takes the no-metadata branch.
                    if ((metadata != null) && (metadata != TrackMetadata2.empty())) {
                        String ls = System.getProperty("line.separator");
                        String title = item.title;
                        String mTitle = metadata.getSongTitle();
                        // Example: title "News" and stream title "Live" give "News", two line
                        // separators, then "Live". An empty stream title leaves the item title
                        // alone.
                        if (mTitle.length() > 0) title += ls + ls + mTitle;
                        // END TITLE
                        trackInfoTitle = title;
                        // START SHOUTCAST
                        String str = getString((metadata.status == 0) ? R.string.metadata_status_offline : R.string.metadata_status_online);
                        shoutcast += str;
                        str = getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners);
                        shoutcast += ls + str;
                        str = getString(R.string.metadata_peak_listeners, metadata.peakListeners);
                        shoutcast += ls + str;
                        str = getString(R.string.metadata_max_listeners, metadata.maxListeners);
                        shoutcast += ls + str;
                        str = getString(R.string.metadata_bitrate, metadata.bitrate);
                        shoutcast += ls + str;
                        // END SHOUTCAST
                    } // end if there's metadata
                    else { /* no metadata */
                        trackInfoTitle = item.title;
                    } // end else no metadata
                    trackInfoShoutcast = shoutcast;
                    // Clear unused fields.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    // Each new info dialog opens scrolled to the top; only a restored state reuses
                    // a saved offset.
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    Audio177986.this.showDialog(2);
                    // Send analytics event.
                    String category = "Audio";
                    String action = "Show Track Info";
                    String html = item.uri;
                    // The analytics label depends on whether the item's file name equals
                    // lastBadHtml.
                    String label = isNewHtml(html) ? "Valid 7.html" : "Invalid 7.html";
                    Analytics.logEvent(category, action, label);
                }
            });
        } // end if the handler is not null
    } // end showTrackInfoDialog()

    /**
     * Ends the lookup: nothing runs or is pending any more.
     */
    void resetTrackInfo() {
        infoTask = null;
        pendingItem = null;
    } // end resetTrackInfo()

    /**
     * New info opens scrolled to the top.
     */
    void refreshTrackInfoViews() {
        trackInfoScrollY = 0;
    } // end refreshTrackInfoViews()

    /**
     * The info dialog is built afresh for the new info.
     */
    void prepareTrackInfoDialog() {
        removeDialog(2);
    } // end prepareTrackInfoDialog()

    /**
     * SHUFFLE keeps the current icon and only tints it with playColor. SEQUENTIAL and any other
     * value restore the shuffle icon tinted with indicatorColor.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
        ImageButton indicator = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (indicator != null) {
            int color;
            switch (shuffleMode) {
                case SEQUENTIAL: {
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = indicatorColor;
                }
                break;
                case SHUFFLE: {
                    color = playColor;
                }
                break;
                default: {
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = indicatorColor;
                    indicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
                    return;
                } // end default:
            }
            indicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        } // end if button is not null
    } // end updateShuffleIndicator(Playlist.ShuffleMode)

    /**
     * ONE_TRACK uses the repeat-one icon. OFF and ALL_TRACKS share the repeat icon and differ by
     * tint, indicatorColor versus playColor.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        ImageView indicator = (ImageView) findViewById(R.id.indicator_repeat);
        if (indicator != null) {
            int color;
            switch (repeatMode) {
                case OFF: {
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = indicatorColor;
                }
                break;
                case ONE_TRACK: {
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = playColor;
                }
                break;
                case ALL_TRACKS: {
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = ThemeUtils.resolveColor(this, R.attr.colorPrimary);
                    indicator.setColorFilter(color);
                    color = playColor;
                }
                break;
                default: {
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = indicatorColor;
                    indicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
                    return;
                } // end default:
            }
            indicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        } // end if the indicator is not null
    } // end updateRepeatIndicator(Playlist.RepeatMode)

    /**
     * Applies the mode to the service, the activity's list, the indicator and the saved
     * preference. The saved value is what getRepeatMode reads first, so it is what survives a
     * restart. commit writes synchronously on the calling thread.
     */
    private void setRepeatMode(Playlist.RepeatMode newMode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(newMode);
        } // end if there's a service
        // Update the playlist
        if (playlist != null) {
            playlist.repeatMode = newMode;
        } // end if there's a playlist
        // Update the indicator
        updateRepeatIndicator(newMode);
        // Save the current repeat mode
        SharedPreferences prefs = getAudioPreferences();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", newMode.name());
                editor.commit();
            } // end if the editor is not null
        } /* end if the preferences is not null */
        // Show a message if there is one.
        if ((message != null) && (message.length() > 0)) showMessage(message);
    } // end setRepeatMode(Playlist.RepeatMode)

    /**
     * Shuffles the activity's list, then the service's list only if its order does not already
     * match. When both hold the same instance, which was just shuffled above, a second shuffle is
     * skipped so the order the user sees stays the one that plays.
     */
    private void setShuffleMode(Playlist.ShuffleMode newMode, String message) {
        // Set the shuffle mode of the playlist and service.
        if (playlist != null) {
            playlist.shuffleMode = newMode;
            if (newMode == Playlist.ShuffleMode.SHUFFLE) playlist.shuffle();
        } // end if there's a playlist
        Playlist servicePlaylist;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        } // end if there's a service
        else { /* there is no audio service */
            servicePlaylist = null;
        } // end else there is no audio service
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = newMode;
            if (newMode == Playlist.ShuffleMode.SHUFFLE) {
                // isShuffled is true when the service list's order already matches this activity's
                // list.
                boolean isShuffled = ((playlist != null) && (servicePlaylist.hasSameOrder(playlist)));
                if (!isShuffled) servicePlaylist.shuffle();
            } // end if we're shuffling
        } // end if there's a playlist
        // Update the indicator
        updateShuffleIndicator(newMode);
        // Save the current playlist mode
        SharedPreferences prefs = getAudioPreferences();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                // Stored under PLAYLIST_MODE, the key loadShuffleMode reads.
                editor.putString("PLAYLIST_MODE", newMode.name());
                editor.commit();
            } // end if the editor is not null
        } /* end if the preferences is not null */
        // Show a message if there is one.
        if ((message != null) && (message.length() > 0)) showMessage(message);
    } // end setShuffleMode(Playlist.ShuffleMode)

    /**
     * Hands a newly loaded or expanded list to the service while keeping the playing position. If
     * the service holds neither this activity's list nor the same list as pl, the method returns
     * without touching the service, so another playlist keeps playing. A missing service or a null
     * pl does nothing.
     */
    private void applyPlaylist(Playlist pl) {
        // Make sure the service and the list are not null.
        if ((audioService != null) && (pl != null)) {
            Playlist oldPl = audioService.getPlaylist();
            if (oldPl != null) {
                Playlist.prepare();
                // Update the index of the new list unless the service has this activity's list.
                if (!oldPl.matches(playlist)) {
                    if (!oldPl.isSamePlaylist(pl)) {
                        return;
                    } // end if the old list is different
                    // Try to get the index of the old list's current item.
                    int newIndex = oldPl.getCurrentIndex();
                    if ((newIndex == -1) || (!AudioItem.areSame(oldPl.getItem(newIndex), audioService.getCurrentItem()))) {
                        // Old index is -1 or old index item doesn't match the current item.
                        // Try to find the current item in the new list.
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            // Try to get the index of the current item.
                            newIndex = pl.indexOf(currentItem);
                            // If the index is -1, try the file name as a backup.
                            if (newIndex == -1) newIndex = pl.indexOfUri(currentItem.uri);
                        } // end if the current item is not null
                        else { /* current item is null */
                            newIndex = -1;
                        } // end else current item is null
                    } // end if no old index or the items don't match
                    // Use the index if it refers to an item.
                    if (pl.isValidIndex(newIndex)) pl.setCurrentIndex(newIndex);
                } // end if the audio service is playing a different playlist
                // The service's playback state is copied onto the new list before the service
                // receives it.
                pl.playerState = audioService.getState();
            } // end if there is a current playlist
            audioService.setPlaylist(pl);
            // retryCount is reset every time the service is given a list from this activity.
            audioService.startIndex = 0;
        } // end if the service is not null and there's a playlist
    } // end applyPlaylist()

    /**
     * The adapter is created once; later calls only swap its playlist. Autoplay is forced only
     * when the service is stopped, or paused on another list, so current playback is never
     * interrupted. autoPlayTrack is cleared even when it did not play. Without a service both
     * autoplay requests stay set for onServiceConnected.
     */
    private void refreshPlaylistView() {
        if (playlistView == null) return;
        if (playlistView.getAdapter() == null) {
            AudioListAdapter adapter = new AudioListAdapter(this, this, this, playlist, R.layout.audio_list_row_audio177986);
            playlistView.setAdapter(adapter);
        } // end if the adapter has not been set
        else { /* adapter has already been set */
            AudioListAdapter adapter = (AudioListAdapter) playlistView.getAdapter();
            if (adapter != null) adapter.setPlaylist(playlist);
        } // end else adapter has already been set
        // The saved scroll position is restored after the adapter has the list.
        restoreListPosition();
        if ((playlist != null) && (audioService != null)) {
            if (autoPlayTrack >= 0) {
                boolean isSameList = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && (!isSameList))) {
                    playTrack(autoPlayTrack);
                } // end if we need to force autoplay
                autoPlayTrack = -1;
            } // end if autoplay the requested track
            else if (autoPlayPending) {
                boolean isSameList = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && (!isSameList))) {
                    playTrack(0);
                } // end if we need to force autoplay
            } // end else if autoplay track 0
            autoPlayPending = false;
        } // end if the playlist and service are not null
    } // end refreshPlaylistView()

    /**
    * Play the indicated track.
    *
    * @param index Index of the track to play.
    */
    private void playTrack(int index) {
        if (playlist != null) {
            // The index is set on the activity's list before the service receives that list.
            playlist.setCurrentIndex(index);
        } // end if the playlist is not null
        AudioListAdapter adapter = (AudioListAdapter) playlistView.getAdapter();
        // With no adapter, or no item at index, nothing is sent to the service.
        AudioItem item = (adapter != null) ? adapter.getItem(index) : null;
        if ((item != null) && (audioService != null)) {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            audioService.setAutoResume(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.belnorex.bible.king.james.extra.TRACK_INDEX", index);
            startService(intent);
            // Clear the title view's reference so it will be reloaded.
            trackTitleView = null;
            // When unbound, the play intent also binds, and onServiceConnected refreshes the
            // controls. When bound, the controls are refreshed now.
            if (!serviceBound) {
                serviceBinding = true;
                bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
            } // end if the service is not yet bound
            // Update the seekbar if the service is already bound.
            else { /* audio service is already bound */
                updateSeekBar();
            } // end else audio service is already bound
        } // end if the item is not null and the audio service is not null
    } // end playTrack()

    /**
    * Show the specified text in the track title view and remember it as the status text.
    *
    * @param text Text to show.
    */
    private void setTrackTitle(String text) {
        statusText = text;
        if (trackTitleView == null) trackTitleView = (TextView) findViewById(R.id.track_title);
        if (trackTitleView != null) trackTitleView.setText(text);
    } // end setTrackTitle()

    private void setTotalTimeText(String text) {
        if (totalTimeView == null) totalTimeView = (TextView) findViewById(R.id.time_total);
        if (totalTimeView != null) totalTimeView.setText(text);
    } // end setTotalTimeText()

    private void setCurrentTimeText(String text) {
        if (currentTimeView == null) currentTimeView = (TextView) findViewById(R.id.time_current);
        if (currentTimeView != null) currentTimeView.setText(text);
    } // end setCurrentTimeText()

    /**
     * The manager takes the list through the static setCurrentPlaylist, not through the intent, so
     * it must be set before startService.
     */
    private void savePlaylist() {
        // Create an intent to save the playlist.
        Intent intent = new Intent("com.belnorex.bible.king.james.Audio177986.PlaylistManager.action.SAVE", null, this,
                Audio177986_PlaylistManager.class);
        intent.putExtra("com.belnorex.bible.king.james.PlaylistManager.extra.FILENAME", "Audio177986_playlist.json");
        Audio177986_PlaylistManager.setCurrentPlaylist(playlist);
        // Start the service.
        startService(intent);
    } // end savePlaylist()

    /**
     * Exactly one of play or pause is visible. Pause shows only while playing and while the
     * service is on this activity's list.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        // Check to make sure we have the audio service and that it is playing the same playlist as this activity.
        boolean showPause = (isPlaying && isServicePlayingPlaylist());
        if (playButton == null) playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null) {
            if (showPause) {
                playButton.setVisibility(View.GONE);
            } // end if we need to show the pause button
            else { /* we need to hide the pause button */
                playButton.setVisibility(View.VISIBLE);
            } // end else if we need to hide the pause button
        } // end if the play button is not null
        if (pauseButton == null) pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null) {
            if (showPause) {
                pauseButton.setVisibility(View.VISIBLE);
            } // end if we need to show the pause button
            else { /* we need to hide the pause button */
                pauseButton.setVisibility(View.GONE);
            } // end else if we need to hide the pause button
        } // end if the pause button is not null
    } // updatePlayPauseButtons()

    /**
     * loadRepeatMode falls back to OFF's name, so it returns null only when the preferences are
     * null. The playlist and service fallbacks are reached only in that case.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode savedRepeatMode = loadRepeatMode();
        Playlist.RepeatMode repeatMode;
        if (savedRepeatMode != null) {
            repeatMode = savedRepeatMode;
        } // end if there's a saved mode
        else if (playlist != null) {
            repeatMode = playlist.repeatMode;
        } // end if there's a playlist
        else if (audioService != null) {
            repeatMode = audioService.getRepeatMode();
        } // end if there's an audio service
        else { /* there's no saved_mode, no playlist, and no audio service */
            repeatMode = Playlist.RepeatMode.OFF;
        } // end else there's no saved_mode, playlist, or audio service
        return repeatMode;
    } // end getRepeatMode()

    /**
     * loadShuffleMode falls back to SEQUENTIAL's name, so the playlist and service fallbacks are
     * reached only when the preferences are null.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode savedShuffleMode = loadShuffleMode();
        Playlist.ShuffleMode shuffleMode;
        if (savedShuffleMode != null) {
            shuffleMode = savedShuffleMode;
        } // end if there's a saved mode
        else if (playlist != null) {
            shuffleMode = playlist.shuffleMode;
        } // end if there's a playlist
        else if (audioService != null) {
            shuffleMode = audioService.getShuffleMode();
        } // end if there's an audio service
        else { /* there's no saved_mode, no playlist, and no audio service */
            shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
        } // end else there's no saved_mode, playlist, or audio service
        return shuffleMode;
    } // end getShuffleMode()

    /**
     * Repeat and shuffle modes live in a file with a fixed name, separate from the per-activity
     * preferences used for the list position.
     */
    private SharedPreferences getAudioPreferences() {
        return getSharedPreferences("com.belnorex.bible.king.james.AudioActivity", MODE_PRIVATE);
    } // end getAudioPreferences()

    /**
     * valueOf throws IllegalArgumentException if the stored name is not a ShuffleMode constant.
     */
    private Playlist.ShuffleMode loadShuffleMode() {
        SharedPreferences prefs = getAudioPreferences();
        Playlist.ShuffleMode mode = null;
        if (prefs != null) {
            String savedModeName = prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
            mode = Playlist.ShuffleMode.valueOf(savedModeName);
        } // end if the preferences is not null
        return mode;
    } // end loadShuffleMode()

    /**
     * valueOf throws IllegalArgumentException if the stored name is not a RepeatMode constant.
     */
    private Playlist.RepeatMode loadRepeatMode() {
        SharedPreferences prefs = getAudioPreferences();
        Playlist.RepeatMode mode = null;
        if (prefs != null) {
            String savedModeName = prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
            mode = Playlist.RepeatMode.valueOf(savedModeName);
        } // end if the preferences is not null
        return mode;
    } // end loadRepeatMode()

    /**
     * The list handed to the manager carries the path, modes and owner; its tracks are described
     * by the resource array ids in the extras. SAVE_AFTER_EXPANDING asks the manager to write the
     * result to the playlist file.
     */
    private void expandPlaylist() {
        // Create an intent to expand the playlist.
        Intent intent = new Intent("com.belnorex.bible.king.james.Audio177986.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio177986_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.id = "Audio177986/playlist_111";
        expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.ownerClass = getClass().getName();
        Audio177986_PlaylistManager.setCurrentPlaylist(expander.build());
        intent.putExtra("com.belnorex.bible.king.james.PlaylistManager.extra.FILES_RES_ID", R.array.Audio177986_track_files);
        intent.putExtra("com.belnorex.bible.king.james.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio177986_track_titles);
        intent.putExtra("com.belnorex.bible.king.james.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio177986_track_descriptions);
        intent.putExtra("com.belnorex.bible.king.james.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio177986_track_types);
        intent.putExtra("com.belnorex.bible.king.james.PlaylistManager.extra.FILENAME", "Audio177986_playlist.json");
        intent.putExtra("com.belnorex.bible.king.james.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        // Start the service.
        startService(intent);
        startRefreshing();
    } // end expandPlaylist()

    /**
    * Returns true if the audio service has a playlist, and it's the same as the activity's playlist.
    */
    private boolean isServicePlayingPlaylist() {
        // False when the service or the activity's list is missing.
        return ((audioService != null) && (playlist != null) && (playlist.isSamePlaylist(audioService.getPlaylist())));
    } // end isServicePlayingPlaylist()

    /**
     * Below Android 6 write-settings access is assumed; from Android 6 it is checked with
     * Settings.System.canWrite.
     */
    private boolean canWriteSettings() {
        boolean result = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            result = Settings.System.canWrite(this);
        } // end if Android 6 or higher
        return result;
    } // end canWriteSettings()

    /**
     * A missing TelephonyManager counts as telephony present. Only a device reporting
     * PHONE_TYPE_NONE is treated as Wi-Fi only.
     */
    private boolean hasTelephony() {
        TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        boolean telephonyEnabled = (tm == null) || (tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
        return telephonyEnabled;
    } // end hasTelephony()

    /**
    * Returns true if the cache service has a file with the given name on disk.
    */
    private boolean isCachedFilePresent(String localName) {
        // False for a null or empty name and when the cache service is not bound.
        return (cacheService != null) && (localName != null) && (localName.length() > 0)
                && (new File(cacheService.getFilePath(localName)).exists());
    } // end isCachedFilePresent()

    /**
     * Stores the request so onActivityResult, with code 50, can go on to the storage permission
     * after the user returns from system settings. The negative button, any other button and
     * cancelling all clear it.
     */
    private void requestWriteSettingsPermission(int requestCode, int trackIndex) {
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;
        showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_NEGATIVE: {
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                    break;
                    case DialogInterface.BUTTON_POSITIVE: {
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        // The package URI opens the write-settings page for this app.
                        intent.setData(Uri.parse("package:com.belnorex.bible.king.james"));
                        startActivityForResult(intent, 50);
                    }
                    break;
                    default: {
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialog) {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            } // end onCancel()
        });
    } // end requestWriteSettingsPermission(int, int)

    /**
     * Request codes 1, 2 and 3 are ringtone, notification and alarm. With the permission already
     * granted the sound is set at once and the pending request is cleared; otherwise
     * onRequestPermissionsResult finishes the work.
     */
    private void requestStoragePermission(int requestCode, int trackIndex) {
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // Permission is not granted
            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_NEGATIVE: {
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                            }
                            break;
                            case DialogInterface.BUTTON_POSITIVE: {
                                // pendingRequestCode equals requestCode here, since both were set
                                // at the start of this method.
                                ActivityCompat.requestPermissions(Audio177986.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequestCode);
                            }
                            break;
                            default: {
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                            }
                        }
                    } // end onClick()
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                    } // end onCancel()
                });
            } // end if we should show a rationale for the permission
            else { /* don't need to show a rationale */
                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
            } // end else don't need to show a rationale
        } // end if permission is not granted
        else { /* permission is already granted */
            // Codes other than 1 to 3 set nothing but still clear the pending request.
            switch (requestCode) {
                case 1: {
                    setItemAsSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
                case 2: {
                    setItemAsSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
                case 3: {
                    setItemAsSound(trackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            // Clear the request code and track index.
            pendingRequestCode = -1;
            pendingTrackIndex = -1;
        } // end else if permission is already granted
    } // end requestStoragePermission(int, int)

    /**
     * Checks in order: external storage, playlist, valid position, then live stream and then
     * Wi-Fi-only ringtone. Each failure shows a toast, and only the last branch starts
     * SetRingtoneService.
     */
    private void setItemAsSound(int position, int type) {
        if (isExternalStorageMounted()) {
            if (playlist != null) {
                AudioItem item = null;
                // An invalid position leaves item null, which leads to the "could not get selected
                // item" toast.
                if (playlist.isValidIndex(position)) item = playlist.getItem(position);
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        String msg = getString(R.string.unable_to_set_live_stream, getSoundTypeName(type));
                        Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
                    } // end if the track is a live stream
                    else if (!hasTelephony() /* Wi-Fi only device */ && (type == RingtoneManager.TYPE_RINGTONE)) {
                        // Only ringtones are refused on devices without telephony; notification
                        // and alarm sounds are still allowed.
                        String msg = getString(R.string.unable_to_set_ringtone_on_wifi);
                        Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
                    } // end if Wi-Fi-only device trying to set ringtone
                    else { /* the requested action is allowed */
                        // Create the intent to set the ringtone.
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.belnorex.bible.king.james.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.belnorex.bible.king.james.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.belnorex.bible.king.james.SetRingtoneService.RINGTONE_TYPE", type);
                        startService(intent);
                    } // end else the requested action is allowed
                } // end if the selected track is still there
                else /* ! item */ {
                    String msg = getString(R.string.error_could_not_get_selected_item);
                    Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
                } // end else selected track is gone
            } // end if the playlist is there
            else /* ! playlist */ {
                String msg = getString(R.string.error_no_playlist);
                Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
            } // end else no playlist
        } // end if external storage is mounted
        else {
            String message = getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type));
            Toast.makeText(this, message, Toast.LENGTH_LONG).show();
        } // end else external storage is not mounted
    } // end setItemAsSound(int, int)

    /**
     * -1 means no permission request is pending. Both fields are always set and cleared together.
     */
    private int pendingRequestCode = -1;
    private int pendingTrackIndex = -1;

    /**
     * findFirstCompletelyVisibleItemPosition returns -1 when no row is fully visible, for example
     * in an empty list, and that is stored as 0. The activity's own preferences are used, not the
     * audio-mode file.
     */
    private void saveListPosition() {
        // Remember the position of the list in case the activity is destroyed.
        if (layoutManager != null) {
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == -1) index = 0;
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", index);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playerState.name());
                        int track = playlist.getCurrentIndex();
                        editor.putInt("currentTrack", track);
                    } /* end if there's a playlist */
                    editor.commit();
                } // end if the editor is not null
            } // end if the preferences could be opened
        } // end if the layout manager is not null
    } // end saveListPosition()

    /**
     * With no saved index the list scrolls to position 0.
     */
    private void restoreListPosition() {
        // Scroll to the saved position.
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            int index = prefs.getInt("listIndex", 0);
            if (layoutManager != null) layoutManager.scrollToPosition(index);
        } // end if the preferences could be opened
    } // end restoreListPosition()

    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    } // end isExternalStorageMounted()

    /**
     * -1 means derive the play color from the toolbar theme. With no toolbar theme the field keeps
     * its current value. indicatorColor equals playColor unless the theme supplies one.
     */
    private void applyThemeColors(int playColor) {
        if (playColor == -1) {
            // Use the toolbar theme's color if there is one.
            int toolbarThemeResId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (toolbarThemeResId != 0) {
                playColor = ThemeUtils.getTextColor(ThemeUtils.wrapTheme(this, toolbarThemeResId));
                this.playColor = playColor;
            } // end if we were able to read the theme ID
        } // end if color is default
        else { /* color is not default */
            this.playColor = playColor;
        } // end else color is not default
        indicatorColor = this.playColor;
        // Derive the indicator color from the toolbar theme.
        int toolbarThemeResId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (toolbarThemeResId != 0) {
            indicatorColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.wrapTheme(this, toolbarThemeResId), this.playColor);
        } // end if we were able to read the theme ID
        // Transport buttons and time texts use playColor; the shuffle and repeat indicators use
        // indicatorColor until the indicator updates retint them.
        ImageView v = (ImageView) findViewById(R.id.play);
        if (v != null) v.setColorFilter(this.playColor, PorterDuff.Mode.SRC_IN);
        v = (ImageView) findViewById(R.id.pause);
        if (v != null) v.setColorFilter(this.playColor, PorterDuff.Mode.SRC_IN);
        TextView t = (TextView) findViewById(R.id.track_title);
        if (t != null) t.setTextColor(this.playColor);
        t = (TextView) findViewById(R.id.time_current);
        if (t != null) t.setTextColor(this.playColor);
        v = (ImageView) findViewById(R.id.prev);
        if (v != null) v.setColorFilter(this.playColor, PorterDuff.Mode.SRC_IN);
        v = (ImageView) findViewById(R.id.next);
        if (v != null) v.setColorFilter(this.playColor, PorterDuff.Mode.SRC_IN);
        v = (ImageView) findViewById(R.id.indicator_shuffle);
        if (v != null) v.setColorFilter(this.indicatorColor, PorterDuff.Mode.SRC_IN);
        v = (ImageView) findViewById(R.id.indicator_repeat);
        if (v != null) v.setColorFilter(this.indicatorColor, PorterDuff.Mode.SRC_IN);
        t = (TextView) findViewById(R.id.time_total);
        if (t != null) t.setTextColor(this.playColor);
    } // end applyThemeColors(int)

    // region Android Activity event overrides
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        broadcastManager = LocalBroadcastManager.getInstance(this);
        setActivityTitle(R.string.Audio177986_activity_title);
        // Inflate the music controls.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            // NO_ID keeps whatever id the inflated layout root declares.
            stub.setInflatedId(View.NO_ID);
            View inflatedView = stub.inflate();
            // If inflation produced no view, the stub is hidden so it takes no space.
            if (inflatedView == null) stub.setVisibility(View.GONE);
        } // end if there is a view stub
        // Get references to the buttons and give them an event handler.
        if (playButton == null) playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null) playButton.setOnClickListener(this);
        if (pauseButton == null) pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null) pauseButton.setOnClickListener(this);
        ImageButton btn = (ImageButton) findViewById(R.id.prev);
        if (btn != null) btn.setOnClickListener(this);
        btn = (ImageButton) findViewById(R.id.next);
        if (btn != null) btn.setOnClickListener(this);
        btn = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (btn != null) btn.setOnClickListener(this);
        btn = (ImageButton) findViewById(R.id.indicator_repeat);
        if (btn != null) btn.setOnClickListener(this);
        // Set up the list.
        playlistView = (RecyclerView) findViewById(R.id.recycler);
        playlistView.setHasFixedSize(true);
        // Use a linear layout manager.
        layoutManager = new LinearLayoutManager(this);
        playlistView.setLayoutManager(layoutManager);
        boolean refreshPlaylist = false;
        // Restore the saved state, if any.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            // A restored, unfinished track-info request forces a fresh playlist load.
            if (pendingItem != null) refreshPlaylist = true;
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) setTrackTitle(statusText);
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } // end if there's bundle data
        // Get data from the intent, if there is one.
        Intent intent = getIntent();
        if ((intent != null) && (savedInstanceState == null)) {
            // -1 means the intent requested no track.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        } // end if there's an intent
        // Generic autoplay is off on every launch; only a track number from the intent can start
        // playback.
        autoPlayPending = false;
        // While the manager is already loading or expanding, no new request is made; the pending
        // result arrives as a broadcast.
        if (!Audio177986_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio177986_track_types, R.array.Audio177986_track_files);
            if (playlistExpandable) {
                refreshNeeded = true;
                // A maximum age of 0 forces a reload while track info is showing or pending.
                // Otherwise a saved list up to one day old is used: 86400000 = 24 × 60 × 60 × 1000
                // ms.
                loadPlaylist((showingTrackInfo || refreshPlaylist) ? 0L : 86400000L);
            } // end if we need to get an updated playlist
            else { /* playlist is not expandable */
                // Build the playlist from the resource arrays.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                // A list that is not expandable is built synchronously from the resource arrays,
                // without the manager.
                expander.id = "Audio177986/playlist_111";
                expander = expander.addTracks(this, R.array.Audio177986_track_files, R.array.Audio177986_track_titles, R.array.Audio177986_track_descriptions, R.array.Audio177986_track_types);
                expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
                expander.shuffleMode = getShuffleMode();
                expander.repeatMode = getRepeatMode();
                expander.ownerClass = getClass().getName();
                playlist = expander.build();
                // Update the view.
                refreshPlaylistView();
            } // end else playlist is not expandable
        } // end if the playlist is not being loaded or expanded
        else { /* playlist is being loaded or expanded */
            // Without a bundle, the expandable flag has not been restored yet.
            if (savedInstanceState == null) playlistExpandable = refreshNeeded = Playlist.isExpandable(this, R.array.Audio177986_track_types, R.array.Audio177986_track_files);
            // Start the progress indicator if the service is expanding the playlist.
            if (Audio177986_PlaylistManager.isExpanding(this)) {
                // The refresh indicator is shown only while the manager is expanding, not while it
                // is merely loading.
                startRefreshing();
            } // end if still expanding the playlist
        } // end else playlist is already being loaded or expanded
        // Set volume controls to affect music stream volume.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        // Show the ad banner.
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        // Remember the display rotation.
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) displayRotation = display.getRotation();
        // -1 asks applyThemeColors to derive the play color from the toolbar theme.
        applyThemeColors(-1);
    } // end onCreate()

    @Override
    protected void onUserLeaveHint() {
    } // end onUserLeaveHint()

    /**
     * Only expandable lists are refreshed on restart. An expanded list is expanded again; a saved
     * one is reloaded if older than one day.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Audio177986_PlaylistManager.getStatus(this);
            // If the list was expanded, re-expand it. If it was saved, reload it.
            if (status == PlaylistStatus.EXPANDED) expandPlaylist();
            else if (status == PlaylistStatus.SAVED) loadPlaylist(86400000L);
        }
    } // end onRestart()

    /**
     * The bind and the receivers are set up on every start because onStop releases them.
     * serviceBinding prevents a second bind while one is pending, including one started by
     * playTrack.
     */
    @Override
    public void onStart() {
        super.onStart();
        // Get the current player type preference.
        playerType = PodcastPreferences.getPlayerType(this);
        // Bind to the service if it is neither bound nor being bound.
        if ((!serviceBound) && (!serviceBinding)) {
            serviceBinding = true;
            Intent intent = new Intent("com.belnorex.bible.king.james.audio.action.START", null, this, AudioService.class);
            // PLAYER_TYPE 0 is sent on every intent to the audio service from this activity.
            intent.putExtra("com.belnorex.bible.king.james.extra.PLAYER_TYPE", 0);
            bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
        } // end if there is no service and it's not being bound
        if (!cacheBound) {
            bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }
        // Register the broadcast receivers.
        if (audioStateReceiver == null) {
            // The receivers go through LocalBroadcastManager, so only broadcasts sent inside this
            // process arrive.
            IntentFilter filter = new IntentFilter("com.belnorex.bible.king.james.broadcast.STATE_CHANGED");
            filter.addAction("com.belnorex.bible.king.james.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.belnorex.bible.king.james.broadcast.POSITION_CHANGED");
            filter.addAction("com.belnorex.bible.king.james.broadcast.TRACK_CHANGED");
            filter.addAction("com.belnorex.bible.king.james.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioStateReceiver = new AudioServiceReceiver();
            if (audioStateReceiver != null) broadcastManager.registerReceiver(audioStateReceiver, filter);
        } // end if the audio state receiver is null
        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.belnorex.bible.king.james.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.belnorex.bible.king.james.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) broadcastManager.registerReceiver(ringtoneReceiver, filter);
        } // end if the ringtone state receiver is null
        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter("com.belnorex.bible.king.james.Audio177986.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.belnorex.bible.king.james.Audio177986.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.belnorex.bible.king.james.Audio177986.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.belnorex.bible.king.james.Audio177986.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.belnorex.bible.king.james.Audio177986.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) broadcastManager.registerReceiver(playlistReceiver, filter);
        } // end if the playlist receiver is null
        // Update the seekbar.
        updateSeekBar();
    } // end onStart()

    @Override
    public void onResume() {
        super.onResume();
    } // end onResume()

    /**
     * The list position is saved on every pause, so restoreListPosition can find it after the
     * activity is recreated.
     */
    @Override
    public void onPause() {
        super.onPause();
        saveListPosition();
        retainingInstance = false;
    } // end onPause()

    /**
     * Mirrors onStart. It saves the list, cancels the cache sync, unbinds, unregisters the
     * receivers and drops cached views, so the next start rebuilds them.
     */
    @Override
    public void onStop() {
        super.onStop();
        // Save the playlist unless it is being saved or expanded.
        if (playlistExpandable && (!Audio177986_PlaylistManager.isSavingOrExpanding(this))) {
            savePlaylist();
        } // end if we need to save the playlist
        // Stop the cache synchronizer.
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        } // end if we cancelled the task
        // Unbind from the service.
        if (serviceBound || serviceBinding) {
            // serviceBinding is reset only here, together with the unbind.
            unbindService(serviceConnection);
            serviceBound = false;
            serviceBinding = false;
        } // end if service is bound
        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
        }
        // Release the broadcast receivers.
        if (audioStateReceiver != null) {
            broadcastManager.unregisterReceiver(audioStateReceiver);
            audioStateReceiver = null;
        } // end if the audio state receiver is not null
        if (ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        } // end if the ringtone receiver is not null
        if (playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        } // end if the playlist receiver is not null
        // Release references to GUI views, so they can be garbage collected.
        trackTitleView = null;
        seekBar = null;
        // This also clears startProgressWhenReady, so a menu created later does not restart the
        // indicator.
        stopRefreshing();
        // onServiceConnected starts the blink again after the next bind if still paused.
        stopTitleBlink();
    } // end onStop()

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    } // end onRestoreInstanceState()

    /**
     * The keys must match those read in onCreate, including LastBad7Html, GettingTrackInfo and
     * TrackInfoScrollY.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (pendingItem != null) outState.putParcelable("GettingTrackInfo", pendingItem);
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read from the live dialog view only while track info is showing.
        // Otherwise no offset is written and onCreate falls back to 0.
        if ((showingTrackInfo) && (trackInfoView != null)) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            } // end if the scroll view is not null
        } // end if showing the track info
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", refreshNeeded);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    } // end onSaveInstanceState()

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // retainingInstance is true from this call until the next onPause.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    } // end onRetainCustomNonConfigurationInstance()

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // 50 is the request code of the write-settings screen. The grant is checked with
        // canWriteSettings, not with resultCode.
        if (requestCode == 50) {
            if (canWriteSettings()) {
                // Start requesting external storage permission if the request is still pending.
                if ((pendingRequestCode != -1) && (pendingTrackIndex != -1)) {
                    requestStoragePermission(pendingRequestCode, pendingTrackIndex);
                } // end if we have a pending request
            } // end if permission was granted
            else { /* permission was not granted */
                // Clear the pending request and index.
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            } // end else access not granted
        } // end if it's the write settings permission
        super.onActivityResult(requestCode, resultCode, data);
    } // end onActivityResult()

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    } // end onBackPressed()

    /**
     * Codes 1, 2 and 3 are ringtone, notification and alarm. The track comes from
     * pendingTrackIndex because the result does not carry it. An empty grantResults means the
     * request was cancelled.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1: {
                // If request is cancelled, the result arrays are empty
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setItemAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                } // end if the permissions was granted
            }
            break;
            case 2: {
                // If request is cancelled, the result arrays are empty
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setItemAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                } // end if the permissions was granted
            }
            break;
            case 3: {
                // If request is cancelled, the result arrays are empty
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setItemAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                } // end if the permissions was granted
            }
            break;
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            }
        }
        // Clear the pending request and index.
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    } // end onRequestPermissionsResult()
    // endregion

    // region Menu methods
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        MenuInflater inflater = getMenuInflater();
        // Share is forced onto the action bar when shareOnActionBar is set and removed otherwise.
        // The refresh item is kept only when refreshNeeded; its reference is what startRefreshing
        // and stopRefreshing act on.
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        if (shareOnActionBar) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            } // end if the item is not null
        } // end if we want to show the share button on the action bar
        else { /* we don't want to show the share button on the action bar */
            menu.removeItem(R.id.share);
        } // end else we don't want to show the share button on the action bar
        if (refreshNeeded) {
            // Get a reference to the refresh menu item so the animation can be started and stopped later if needed.
            refreshMenuItem = menu.findItem(R.id.refresh);
            // Starts an indicator requested before the menu existed.
            if (startProgressWhenReady) startRefreshing();
        } // end if we need a refresh button
        else { /* we don't need a refresh button */
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.createOptionsMenu(inflater, menu);
    } // end onCreateOptionsMenu()

    /**
     * Checks the submenu entry for the current mode. A repeat mode other than ONE_TRACK or
     * ALL_TRACKS checks Off.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Select shuffle mode item.
        SubMenu subMenu = null;
        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleItem != null) {
            subMenu = shuffleItem.getSubMenu();
            if (subMenu != null) {
                int id = (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                MenuItem item = subMenu.findItem(id);
                if (item != null) {
                    item.setChecked(true);
                } // end if there's an item
            } // end if there's a sub menu
        } // end if the menu item is not null
        subMenu = null;
        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null) {
            subMenu = repeatItem.getSubMenu();
            if (subMenu != null) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                int id = R.id.repeat_mode_off;
                switch (repeatMode) {
                    case ONE_TRACK: {
                        id = R.id.repeat_mode_single;
                    }
                    break;
                    case ALL_TRACKS: {
                        id = R.id.repeat_mode_all;
                    }
                    break;
                    default:
                        break;
                } // end switch
                MenuItem item = subMenu.findItem(id);
                if (item != null) {
                    item.setChecked(true);
                } // end if there's an item
            } // end if there's a sub menu
        } // end if the menu item is not null
        return super.onPrepareOptionsMenu(menu);
    } // end onPrepareOptionsMenu()

    /**
     * The shuffle cases leave handled false, so the superclass also receives those items. The
     * repeat cases count as handled only when a playlist exists.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        switch (item.getItemId()) {
            case R.id.shuffle_mode_off: {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
            }
            break;
            case R.id.shuffle_mode_on: {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
            }
            break;
            case R.id.repeat_mode_off: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                } // end if we have a list
            }
            break;
            case R.id.repeat_mode_single: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                } // end if we have a list
            }
            break;
            case R.id.repeat_mode_all: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                } // end if we have a list
            }
            break;
            case R.id.goto_current_track: {
                // This item always shows the "no current track" message.
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            }
            case R.id.refresh: {
                // Save the position of the list in case the activity is destroyed.
                saveListPosition();
                // Refresh the playlist from its source.
                expandPlaylist();
                // Send the analytics events.
                getAnalyticsEventName();
                getString(R.string.Audio177986_activity_title);
                String eventName = "Audio";
                String eventParam = "Audio177986";
                Analytics.trackEvent(eventName, "Refresh", eventParam);
                eventName = "Audio";
                eventParam = "Refresh";
                Analytics.logEvent(eventName, eventParam, null);
                handled = true;
            }
            break;
            case R.id.stop: {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                } // end if the audio service is not null
                handled = true;
            }
            break;
            case R.id.share: {
                String text = "";
                // Text priority: the service's now-playing text, unless it is "no track", with a
                // remote item's file name appended. Then the activity's selected item. Then the
                // AdGate text when nothing else was found.
                if ((audioService != null) && (audioService.hasTrack())) {
                    String serviceText = audioService.getNowPlayingText();
                    if ((serviceText != null) && (serviceText.length() > 0)) {
                        if (!serviceText.equals(getString(R.string.no_track))) text = getString(R.string.listening_to, serviceText);
                    } // end if we have a service text that isn't "No Track"
                    // Append the URL if known.
                    AudioItem audioItem = audioService.getCurrentItem();
                    if ((audioItem != null) && audioItem.isRemote()) {
                        if (text.length() > 0) text += " ";
                        text += audioItem.uri;
                    } // end if we have a raw URL
                } // end if the service has a current item
                else if ((playlist != null) && (playlist.getCurrentIndex() != -1)) {
                    text = getListeningToText(playlist.getCurrentItem());
                } // end if there's a selected audio item
                if (text.length() == 0) text = getString(R.string.listening_to, AdGate.getTitle(this, playingIndex));
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, text);
                // Launch share dialog.
                startActivity(intent);
                handled = true;
            }
            break;
        } // end switch
        // If the sub-handler didn't handle it, allow the superclass to handle it.
        if (!handled) handled = super.onOptionsItemSelected(item);
        return handled;
    } // end onOptionsItemSelected()

    /**
     * Play gives this activity's list to the service first, so pressing play takes over from any
     * other list. The track is the list's current index, or 0 without a list.
     */
    @Override
    public void onClick(View v) {
        if (v != null) {
            int id = v.getId();
            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    intent.putExtra("com.belnorex.bible.king.james.extra.TRACK_INDEX", (playlist != null) ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.belnorex.bible.king.james.extra.PLAYER_TYPE", 0);
                    this.startService(intent);
                    // Send the analytics event.
                    getAnalyticsEventName();
                    getString(R.string.Audio177986_activity_title);
                    String eventName = "Audio";
                    String eventParam = "Audio177986";
                    Analytics.trackEvent(eventName, "Play", eventParam);
                } // end if the audio service is not null
            }
            // end if it's the play button
            else if (id == R.id.pause) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                } // end if the audio service is not null
            }
            // end else if it's the pause button
            else if (id == R.id.stop) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                } // end if the audio service is not null
            }
            // end else if it's the stop button
            else if (id == R.id.prev) {
                // Previous and next on a list the service is not playing only move the local
                // selection and redraw it, without starting playback.
                if (isServicePlayingPlaylist()) {
                    Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(intent);
                } // end if the service is playing this playlist
                else { /* service is playing a different playlist */
                    if (playlist != null) {
                        playlist.previous();
                        RecyclerView.Adapter adapter = playlistView.getAdapter();
                        if (adapter != null) adapter.notifyDataSetChanged();
                    } // end if we have a list
                    else { /* no playlist */
                        String msg = getString(R.string.error_no_playlist);
                        Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
                    } // end else no list
                } // end else service is playing a different list
            }
            // end else if it's the previous button
            else if (id == R.id.next) {
                if (isServicePlayingPlaylist()) {
                    Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(intent);
                } // end if the service is playing this playlist
                else { /* service is playing a different playlist */
                    if (playlist != null) {
                        playlist.next(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = playlistView.getAdapter();
                        if (adapter != null) adapter.notifyDataSetChanged();
                    } // end if we have a list
                    else { /* no playlist */
                        String msg = getString(R.string.error_no_playlist);
                        Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
                    } // end else no list
                } // end else service is playing a different list
            }
            // end else if it's the next button
            else if (id == R.id.indicator_shuffle) {
                String message = null;
                Playlist.ShuffleMode currentMode = getShuffleMode();
                Playlist.ShuffleMode newMode = null;
                // Toggles between SEQUENTIAL and SHUFFLE, starting from the saved mode.
                if (currentMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    newMode = Playlist.ShuffleMode.SHUFFLE;
                    message = getString(R.string.audio_shuffle_is_on);
                } // end if shuffle changes to shuffle
                else { // shuffle changes to sequential
                    newMode = Playlist.ShuffleMode.SEQUENTIAL;
                    message = getString(R.string.audio_shuffle_is_off);
                } // end else shuffle changes to sequential
                setShuffleMode(newMode, message);
            }
            // end else if it's the shuffle indicator
            else if (id == R.id.indicator_repeat) {
                String message = null;
                Playlist.RepeatMode currentMode = getRepeatMode();
                Playlist.RepeatMode newMode = null;
                // Cycles OFF, ONE_TRACK, ALL_TRACKS, OFF. Any other mode leaves newMode null and
                // nothing changes.
                switch (currentMode) {
                    case OFF: {
                        // Change to repeat one.
                        newMode = Playlist.RepeatMode.ONE_TRACK;
                        message = getString(R.string.repeating_current_song);
                        break;
                    }
                    case ONE_TRACK: {
                        // Change to repeat all.
                        newMode = Playlist.RepeatMode.ALL_TRACKS;
                        message = getString(R.string.repeating_all_songs);
                        break;
                    }
                    case ALL_TRACKS: {
                        newMode = Playlist.RepeatMode.OFF;
                        message = getString(R.string.repeat_is_off);
                        break;
                    }
                    default:
                        break;
                } // end switch
                if (newMode != null) setRepeatMode(newMode, message);
            }
            // end else if it's the repeat indicator
        } // end if v is not null
    } // end onClick()
    // endregion

    // region Context menu method overrides
    /**
    * Builds a menu object after verifying that the indicated position refers to a list item.
    * Menu groups: 1 ringtone, 2 notification sound, 3 alarm sound, 4 share, 6 track info.
    * @param menu The menu to populate.
    * @param position The item position in the list.
    */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position) {
        // Add a menu item depending on what's in the playlist.
        if ((playlist != null) && (playlist.isValidIndex(position))) {
            // Get the selected item.
            AudioItem item = playlist.getItem(position);
            // A null item gets the generic header and no track-info entry. The sound and share
            // entries are still added.
            if (item != null) {
                // Create the header and options.
                menu.setHeaderTitle(item.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } // end if the track is not null
            else { /* track is null */
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            } // end else track is null
            // The ringtone entry also requires telephony, matching the check in setItemAsSound.
            if (ringtoneMenuEnabled && hasTelephony()) {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            } // end if ringtone enabled
            if (notificationMenuEnabled) {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            } // end if notification enabled
            if (alarmMenuEnabled) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            } // end if alarm enabled
            if (shareMenuEnabled) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            } // end if share enabled
        } // end if there's a playlist and an item at the selected position
    } // end buildContextMenu()

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The item ID holds the list position and the group ID holds the action.
        int position = item.getItemId();
        // The item id carries the list position; -1 marks an item that is not a list entry, so the
        // superclass handles it.
        if (position == -1) return super.onContextItemSelected(item);
        int groupId = item.getGroupId();
        // Track info sets pendingItem before showing dialog 3, because onPrepareDialog reads
        // pendingItem to start loading the metadata.
        if (groupId == 6) {
            // Show the track info.
            if (playlist != null) {
                AudioItem audioItem = playlist.getItem(position);
                if (audioItem != null) {
                    pendingItem = audioItem;
                    showDialog(3);
                } // end if the audio item could be loaded
            } // end if playlist is available
            return true;
        } // end if track info was chosen
        Intent intent = null;
        boolean sendPlayEvent = false;
        switch (groupId) {
            case 1: {
                // Ringtone
                if (ringtoneMenuEnabled) {
                    // Write-settings access is checked first. If it is missing,
                    // requestWriteSettingsPermission sends the user to system settings, and
                    // onActivityResult continues with the storage permission.
                    if (canWriteSettings()) {
                        requestStoragePermission(1, position);
                    } // end if permission was granted.
                    else { /* permission was not granted */
                        requestWriteSettingsPermission(1, position);
                    } // end else permission was not granted
                } // end if ringtone menu is enabled
            }
            break;
            case 2: {
                // Notification sound
                if (notificationMenuEnabled) {
                    // Same two-step permission chain as the ringtone case, with request code 2.
                    if (canWriteSettings()) {
                        requestStoragePermission(2, position);
                    } // end if permission was granted.
                    else { /* permission was not granted */
                        requestWriteSettingsPermission(2, position);
                    } // end else permission was not granted
                } // end if notification menu is enabled
            }
            break;
            case 3: {
                // Alarm sound
                if (alarmMenuEnabled) {
                    // Same two-step permission chain, with request code 3.
                    if (canWriteSettings()) {
                        requestStoragePermission(3, position);
                    } // end if permission was granted.
                    else { /* permission was not granted */
                        requestWriteSettingsPermission(3, position);
                    } // end else permission was not granted
                } // end if alarm menu is enabled
            }
            break;
            case 4: {
                // Share
                if (shareMenuEnabled) {
                    Intent shareIntent = null;
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            // The share text always comes from getListeningToText. Only if that is
                            // empty does the text from AdGate fill in.
                            String text = getListeningToText(audioItem);
                            if (text.length() == 0) text = getString(R.string.listening_to, AdGate.getTitle(this, playingIndex));
                            shareIntent = new Intent(Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(Intent.EXTRA_TEXT, text);
                        } // end if the audio item could be loaded
                        else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        } // end else the audio item is gone
                    } // end if playlist is available
                    else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    } // end else no playlist
                    if (shareIntent != null) startActivity(shareIntent);
                } // end if share menu is enabled
            }
            break;
            case 11: {
                // Download the track and play it afterwards.
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    // Downloads are offered only for cacheable items that are not live streams;
                    // anything else falls through silently.
                    if ((audioItem != null) && audioItem.isDownloadable() && (!audioItem.type.isLiveStream())) {
                        // Both PendingIntents get fresh request codes. With flags 0, a
                        // PendingIntent that matches an existing one by action, component and
                        // request code returns the existing token with its old extras. Distinct
                        // codes keep this track's index, playlist id and title.
                        int requestCode = IdGenerator.next();
                        Playlist currentPlaylist = playlist;
                        String title = audioItem.title;
                        Intent playIntent = new Intent("com.belnorex.bible.king.james.audio.action.PLAY", null, this, AudioService.class);
                        playIntent.putExtra("com.belnorex.bible.king.james.extra.TRACK_INDEX", position);
                        playIntent.putExtra("com.belnorex.bible.king.james.extra.PLAYER_TYPE", 0);
                        if (currentPlaylist != null) {
                            playIntent.putExtra("com.belnorex.bible.king.james.extra.PLAYLIST_ID", currentPlaylist.id);
                        }
                        playIntent.putExtra("com.belnorex.bible.king.james.extra.PLAYLIST_MANAGER_PREFIX", Audio177986_PlaylistManager.getPrefix());
                        if ((title != null) && (!title.isEmpty())) {
                            playIntent.putExtra("com.belnorex.bible.king.james.extra.TITLE", title);
                        }
                        // A pending load of the saved playlist file travels with the play request,
                        // so the playlist can be reloaded when the download finishes.
                        Intent loadIntent = Audio177986_PlaylistManager.createLoadIntent(this, "Audio177986_playlist.json");
                        playIntent.putExtra("com.belnorex.bible.king.james.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
                        PendingIntent playPendingIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                        if (playPendingIntent != null) {
                            // A bound cache service downloads directly and fires the play intent
                            // itself. Otherwise a DOWNLOAD intent with AUTOPLAY is built here and
                            // started after the switch.
                            if (cacheService != null) {
                                cacheService.startDownload(audioItem.uri, false, true, playPendingIntent);
                            } // end if the cache service is bound
                            else { /* cache service is not bound */
                                intent = new Intent("com.belnorex.bible.king.james.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.belnorex.bible.king.james.extra.FROM_URI", audioItem.uri);
                                intent.putExtra("com.belnorex.bible.king.james.extra.AUTOPLAY", true);
                                intent.putExtra("com.belnorex.bible.king.james.extra.AUTOPLAY_INTENT", playPendingIntent);
                            } // end else cache service is not bound
                            sendPlayEvent = true;
                        } // end if the pending intent was created
                        else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        } // end else no pending intent
                    } // end if the item can be cached
                } // end if playlist is available
            }
            break;
            case 12: {
                // Download the track.
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if ((audioItem != null) && audioItem.isDownloadable() && (!audioItem.type.isLiveStream())) {
                        // An unbound cache service is reached through a start intent. A bound one
                        // queues the download directly.
                        if (cacheService == null) {
                            intent = new Intent("com.belnorex.bible.king.james.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.belnorex.bible.king.james.extra.FROM_URI", audioItem.uri);
                            intent.putExtra("com.belnorex.bible.king.james.extra.AUTOPLAY", false);
                        } // end if the cache service is null
                        else {
                            cacheService.download(audioItem.uri);
                        } // end else the cache service is bound
                    } // end if the item can be cached
                } // end if playlist is available
            }
            break;
            case 13: {
                // Cancel the download.
                if ((playlist != null) && (cacheService != null)) {
                    // Cancelling needs a bound cache service; without one nothing happens.
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null) {
                        cacheService.cancelDownload(audioItem.uri);
                    } // end if the audio item could be loaded
                } // end if playlist and cache service are available
            }
            break;
            // Groups 14 and 15 both play the chosen row and log a play event.
            case 14:
            case 15: {
                // Start playing audio item.
                playTrack(position);
                sendPlayEvent = true;
            }
            break;
            case 16: {
                // Pause the requested item if it is playing.
                if ((audioService != null) && (playlist != null)) {
                    // Pause only acts when the row is the current item of the list the service is
                    // playing; otherwise nothing is sent.
                    boolean playingRequestedItem = ((playlist.isSamePlaylist(audioService.getPlaylist())) && playlist.isCurrentIndex(position));
                    if (playingRequestedItem) {
                        audioService.startIndex = 0;
                        audioService.setAutoResume(false);
                        intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    } // end if the requested item is the current item
                } // end if the audio service is not null
            }
            break;
            case 17: {
                // Stop the requested item if it is playing.
                if ((audioService != null) && (playlist != null)) {
                    // Stop follows the same rule as pause: only the current item of the list the
                    // service is playing is affected.
                    boolean playingRequestedItem = ((playlist.isSamePlaylist(audioService.getPlaylist())) && playlist.isCurrentIndex(position));
                    if (playingRequestedItem) {
                        audioService.startIndex = 0;
                        audioService.setAutoResume(false);
                        intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    } // end if the requested item is the current item
                } // end if the audio service is not null
            }
            break;
            case 18: {
                // Restart the requested item from the beginning.
                if ((audioService != null) && (playlist != null)) {
                    boolean updated = false;
                    // The playing track also seeks to 0. For any track, the cache service's stored
                    // position for its key is reset so the list no longer shows a resume point,
                    // but only when the cache service is bound.
                    boolean playingRequestedItem = ((playlist.isSamePlaylist(audioService.getPlaylist())) && playlist.isCurrentIndex(position));
                    if (playingRequestedItem) {
                        audioService.startIndex = 0;
                        audioService.setAutoResume(false);
                        audioService.seekTo(0);
                        if (cacheService != null) cacheService.setItemSize(playlist.getUri(position), 0);
                        updated = true;
                    } // end if the requested track is playing
                    else if (cacheService != null) {
                        cacheService.setItemSize(playlist.getUri(position), 0);
                        updated = true;
                    } // end else if the cache service is bound
                    if (updated) {
                        // Update the list view to clear the position indicator.
                        RecyclerView.Adapter adapter = playlistView.getAdapter();
                        if (adapter != null) adapter.notifyDataSetChanged();
                    } // end if something was updated
                } // end if the audio service and playlist are not null
            }
            break;
            case 19: {
                // Delete the cached track.
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null) {
                        // Deletion uses a start intent when the cache service is unbound, and a
                        // direct call otherwise.
                        if (cacheService == null) {
                            intent = new Intent("com.belnorex.bible.king.james.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.belnorex.bible.king.james.extra.FROM_URI", audioItem.uri);
                        } // end if the audio cache service is null
                        else { /* audio cache service is not null */
                            // Remove the selected item from the cache.
                            cacheService.deleteItem(audioItem.uri);
                        } // end else audio cache service is not null
                    } // end if the audio item could be loaded
                } // end if playlist is available
            }
            break;
            default: {
                return super.onContextItemSelected(item);
            }
        }
        // Cases that built an intent leave it in intent, and it is started once here.
        if (intent != null) startService(intent);
        if (sendPlayEvent) {
            // Send the analytics event.
            getAnalyticsEventName();
            getString(R.string.Audio177986_activity_title);
            String eventName = "Audio";
            String eventParam = "Audio177986";
            Analytics.trackEvent(eventName, "Play", eventParam);
        } // end if a track was played
        // Every handled group returns true, even when a disabled menu flag or a missing playlist
        // meant nothing was done.
        return true;
    } // end onContextItemSelected()
    // endregion

    // region Alert/progress dialog methods
    /**
    * Create a Dialog with a track info.
    * @param id     an int refering to the dialog being created.
    * @return       a Dialog of the type requested.
    */
    @Override
    protected Dialog onCreateDialog(int id) {
        // Dialog 2 shows track info and dialog 3 is the progress shown while metadata loads.
        Dialog dialog;
        switch (id) {
            case 2: {
                // The inflated view is kept so onPrepareDialog can fill it and onSaveInstanceState
                // can read its scroll offset.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this)
                .setTitle(R.string.track_info_dialog_title)
                .setView(trackInfoView)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int id) {
                        // Closing or cancelling clears the flag, so the dialog is not saved as
                        // showing.
                        showingTrackInfo = false;
                    } // end onClick()
                }) // end OnClickListener()
                .setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        showingTrackInfo = false;
                    } // end onCancel()
                })
                .create();
            }
            break;
            case 3: {
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        // Cancel the task.
                        if (infoTask != null) {
                            // Cleanup runs only when a task is running. Cancelling with no task
                            // leaves pendingItem set.
                            infoTask.cancel(true);
                            infoTask = null;
                            pendingItem = null;
                            removeDialog(3);
                        } // end if there's a task running
                    } // end onCancel()
                });
            }
            break;
            default: {
                dialog = super.onCreateDialog(id);
            }
        } // end switch
        return dialog;
    } // end onCreateDialog()

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case 2: {
                // Fill the info dialog with the cached data.
                if ((showingTrackInfo) && (trackInfoView != null)) {
                    TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
                    // An empty or null title shows the track_has_no_title string; every other row
                    // is hidden when its text is blank.
                    String text = (trackInfoTitle != null) && (trackInfoTitle.length() > 0) ? trackInfoTitle : getString(R.string.track_has_no_title);
                    if (titleText != null) titleText.setText(text);
                    View heading = trackInfoView.findViewById(R.id.artist_heading);
                    View line = trackInfoView.findViewById(R.id.artist_line);
                    TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0)) {
                        if (heading != null) heading.setVisibility(View.VISIBLE);
                        if (line != null) line.setVisibility(View.VISIBLE);
                        if (artistText != null) {
                            artistText.setText(trackInfoArtist);
                            artistText.setVisibility(View.VISIBLE);
                        } // end if artist text is not null
                    } // end if artist is not blank
                    else { // artist is blank
                        if (heading != null) heading.setVisibility(View.GONE);
                        if (line != null) line.setVisibility(View.GONE);
                        if (artistText != null) artistText.setVisibility(View.GONE);
                    } // end else artist is blank
                    heading = trackInfoView.findViewById(R.id.album_heading);
                    line = trackInfoView.findViewById(R.id.album_line);
                    TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0)) {
                        if (heading != null) heading.setVisibility(View.VISIBLE);
                        if (line != null) line.setVisibility(View.VISIBLE);
                        if (albumText != null) {
                            albumText.setText(trackInfoAlbum);
                            albumText.setVisibility(View.VISIBLE);
                        } // end if the album text is not null
                    } // end if the album is not blank
                    else { // album is blank
                        if (heading != null) heading.setVisibility(View.GONE);
                        if (line != null) line.setVisibility(View.GONE);
                        if (albumText != null) albumText.setVisibility(View.GONE);
                    } // end else album is blank
                    heading = trackInfoView.findViewById(R.id.year_heading);
                    line = trackInfoView.findViewById(R.id.year_line);
                    TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if ((trackInfoYear != null) && (trackInfoYear.length() > 0)) {
                        if (heading != null) heading.setVisibility(View.VISIBLE);
                        if (line != null) line.setVisibility(View.VISIBLE);
                        if (yearText != null) {
                            yearText.setText(trackInfoYear);
                            yearText.setVisibility(View.VISIBLE);
                        } // end if the year text is not null
                    } // end if the year is not blank
                    else { // year is blank
                        if (heading != null) heading.setVisibility(View.GONE);
                        if (line != null) line.setVisibility(View.GONE);
                        if (yearText != null) yearText.setVisibility(View.GONE);
                    } // end else year is blank
                    heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    line = trackInfoView.findViewById(R.id.shoutcast_line);
                    TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0)) {
                        if (heading != null) heading.setVisibility(View.VISIBLE);
                        if (line != null) line.setVisibility(View.VISIBLE);
                        if (shoutcastText != null) {
                            shoutcastText.setText(trackInfoShoutcast);
                            shoutcastText.setVisibility(View.VISIBLE);
                        } // end if the shoutcast text is not null
                    } // end if the shoutcast is not blank
                    else { // shoutcast is blank
                        if (heading != null) heading.setVisibility(View.GONE);
                        if (line != null) line.setVisibility(View.GONE);
                        if (shoutcastText != null) shoutcastText.setVisibility(View.GONE);
                    } // end else shoutcast is blank
                    heading = trackInfoView.findViewById(R.id.description_heading);
                    line = trackInfoView.findViewById(R.id.description_line);
                    TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0)) {
                        if (heading != null) heading.setVisibility(View.VISIBLE);
                        if (line != null) line.setVisibility(View.VISIBLE);
                        if (descriptionText != null) {
                            descriptionText.setText(trackInfoDescription);
                            descriptionText.setVisibility(View.VISIBLE);
                            // Scroll back to the former position.
                            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                // The scroll is posted so it runs after the new text is laid out.
                                scrollView.post(new Runnable() {
                                    @Override
                                    public final void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    } // end run()
                                }); // end Runnable
                            } // end if the scroll view is not null
                        } // end if the description text is not null
                    } // end if the description is not blank
                    else { // description is blank
                        if (heading != null) heading.setVisibility(View.GONE);
                        if (line != null) line.setVisibility(View.GONE);
                        if (descriptionText != null) descriptionText.setVisibility(View.GONE);
                    } // end else description is blank
                } // end if there's cached info
            } // end case 2
            break;
            case 3: {
                // A new metadata request starts each time dialog 3 is prepared. A null pendingItem
                // removes the dialog and logs an error event.
                if (pendingItem != null) {
                    final AudioItem currentItem = pendingItem;
                    boolean isStreamedTrack = (currentItem.type.isLiveStream());
                    if (isStreamedTrack) {
                        // Fetch the stream metadata unless this URL last returned bad HTML.
                        if (isNewHtml(currentItem.uri)) {
                            // Stream metadata is fetched unless the URL equals lastBadHtml.
                            MetadataLoader.ResultListener callback = new TrackInfoLoadCallback(this, currentItem);
                            pendingItem = currentItem;
                            MetadataLoader loader = new MetadataLoader(callback);
                            infoTask = loader;
                            loader.execute(new String[]{currentItem.uri});
                        } // end if the URL has not returned bad HTML
                        else { /* the URL returned bad HTML */
                            // A URL matching lastBadHtml skips the request and opens the dialog
                            // with empty metadata.
                            TrackMetadata2 metadata = TrackMetadata2.empty();
                            showTrackInfoDialog(currentItem, metadata);
                        } // end else the URL returned bad HTML
                    } // end if the item is a live stream
                    else { // item is a file
                        pendingItem = currentItem;
                        MetadataCallback callback = new MetadataReadyCallback(this, currentItem);
                        if (currentItem.isAsset()) {
                            AssetInfoTask assetTask = new AssetInfoTask(callback);
                            infoTask = assetTask;
                            try {
                                String fileName = currentItem.uri;
                                String folder = (playlist != null) ? playlist.folder : null;
                                // Example: folder "audio" and file "t.mp3" give "audio/t.mp3". A
                                // null or empty folder uses the file name alone.
                                String filePath = ((folder != null) && (!"".equals(folder))) ? folder + "/" + fileName : fileName;
                                AssetFileDescriptor fd = getAssets().openFd(filePath);
                                assetTask.execute(new AssetFileDescriptor[]{fd});
                            } // end try to get asset file descriptor
                            catch (IOException e) {
                                // If the asset cannot be opened, the task and item are cleared and
                                // the dialog opens without metadata.
                                e.printStackTrace();
                                infoTask = null;
                                pendingItem = null;
                                if (handler != null) {
                                    handler.post(new FallbackTrackInfoTask(this, currentItem));
                                } // end if the handler is not null
                            } // end catch IO exception
                        } // end if the item is an asset
                        else { /* item is on Web */
                            // Items that are neither live streams nor assets are read by file name
                            // with StreamInfoTask.
                            StreamInfoTask streamTask = new StreamInfoTask(callback);
                            infoTask = streamTask;
                            streamTask.execute(new String[]{currentItem.uri});
                        } // end else if the item is on the web
                    } // end else item is a file
                } // end if the item is not null
                else { // item is null
                    if (handler != null) {
                        handler.post(new TrackInfoErrorTask(this));
                    } // end if the handler is not null
                    // Send analytics event.
                    String eventName = "Audio";
                    String eventParam = "Show Track Info";
                    String paramValue = "Error (AudioItem null)";
                    Analytics.logEvent(eventName, eventParam, paramValue);
                } // end else item is null
            } // end case 3
            break;
        } // end switch (id)
    } // end onPrepareDialog()
    // endregion

    // region Overrides of AndromoActivity methods
    @Override
    protected final void applyColors(int controlsBackgroundColor, int playColor) {
        // -1 leaves the controls background as it is. playColor is passed on unchanged, so -1
        // there also means derive it from the theme.
        if (controlsBackgroundColor != -1) {
            this.controlsBackgroundColor = controlsBackgroundColor;
            LinearLayout parent = (LinearLayout) findViewById(R.id.music_controls);
            if (parent != null) {
                parent.setBackgroundColor(this.controlsBackgroundColor);
            }
        } // end if the background color has been set
        applyThemeColors(playColor);
    } // end applyColors()

    @Override
    protected final String getActivityTitle() {
        return getString(R.string.Audio177986_activity_title);
    } // end getTitleText()

    @Override
    protected final boolean checkAccess() {
        return activityHelper.isEnabled(this, "none");
    } // end isAdEnabled()

    @Override
    public final void onItemClick(int position) {
        // Negative positions are ignored.
        if (position < 0) return; /* can't play track at invalid position */
        playTrack(position);
        // Send the analytics event.
        getAnalyticsEventName();
        getString(R.string.Audio177986_activity_title);
        String eventName = "Audio";
        String eventParam = "Audio177986";
        Analytics.trackEvent(eventName, "Play", eventParam);
    } // end playTrackAt()

    @Override
    public final void refreshAds() {
        super.refreshAds();
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    } // end loadAdBanner()

    /**
    * Shows a message in a reused toast.
    * @param message The message to display.
    */
    private void showMessage(String message) {
        // Null or empty messages are ignored. One toast is reused, so a new message replaces the
        // one on screen.
        if ((message != null) && (message.length() > 0)) {
            if (toast == null) toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            if (toast != null) {
                toast.setText(message);
                toast.show();
            } // end if the toast is not null;
        } // end if there's a text message
    } // end showMessage()

    private void showConfirmDialog(String question, DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this)
        .setMessage(question)
        .setPositiveButton(android.R.string.ok, clickListener)
        .setNegativeButton(android.R.string.cancel, clickListener)
        .setOnCancelListener(cancelListener)
        .create().show();
    } // end showConfirmDialog()

    /**
     * Only the three RingtoneManager types have names; any other value throws
     * IllegalArgumentException.
     */
    private String getSoundTypeName(int soundType) {
        int resourceId = 0;
        switch (soundType) {
            case RingtoneManager.TYPE_RINGTONE: {
                resourceId = R.string.ringtone;
            }
            break;
            case RingtoneManager.TYPE_NOTIFICATION: {
                resourceId = R.string.notification_sound;
            }
            break;
            case RingtoneManager.TYPE_ALARM: {
                resourceId = R.string.alarm_sound;
            }
            break;
            default: {
                throw new IllegalArgumentException("Invalid type: " + soundType);
            }
        } // end switch
        return getString(resourceId);
    } // end getSoundTypeName()
    // endregion

    @Override
    public void onDestroy() {
        // A running metadata task is cancelled when the activity is destroyed.
        if (infoTask != null) {
            infoTask.cancel(true);
            infoTask = null;
        } // end if infoTask is not null
        pendingItem = null;
        audioService = null;
        super.onDestroy();
    } // end onDestroy()

    /**
    * Synchronizes the cache state of the playlist items with the cache service.
    */
    final class CacheSyncTask extends AsyncTask {
        /**
         * Must be assigned before the task runs. doInBackground reads the activity's playlist and
         * services from the background thread.
         */
        Audio177986 activity;

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object result) {
            // The result is the Boolean from doInBackground. The list is redrawn only when
            // something changed and the task was not cancelled.
            Boolean b = (Boolean) result;
            if ((!isCancelled()) && b) {
                // Refresh the playlist view.
                RecyclerView playlistView = activity.playlistView;
                if (playlistView != null) {
                    RecyclerView.Adapter adapter = playlistView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    } // end if the adapter is not null
                } // end if the playlist view is not null
            } // end if the task ended without being cancelled
        } // end onPostExecute()

        @Override
        protected final Object doInBackground(Object[] params) {
            // Reconciles each item's cache record with the files on disk and with the service's
            // playback state. It returns true if any record was changed.
            boolean dataChanged = false;
            Playlist playlist = activity.playlist;
            AudioService audioService = activity.audioService;
            if ((playlist != null) && (activity.cacheService != null)) {
                boolean cacheEnabled = CacheSettings.isCacheEnabled();
                boolean autoDownloadEnabled = CacheSettings.isAutoDownloadEnabled();
                if (audioService != null) {
                    boolean servicePlayingPlaylist = activity.playlist.isSamePlaylist(audioService.getPlaylist());
                    // When the service is on another list, no item in this list is treated as
                    // playing.
                    AudioItem playingItem = servicePlayingPlaylist ? audioService.getCurrentItem() : AudioItem.empty();
                    int count = activity.playlist.size();
                    // Cancellation is checked before each item, so onStop's cancel ends the loop
                    // after the current item.
                    for (int i = 0; (i < count) && (!isCancelled()); ++i) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String key = item.uri;
                            boolean isPlayingItem = item.isSameAs(playingItem);
                            if (activity.cacheService.isAvailable(key)) {
                                CacheItem cacheItem = activity.cacheService.getItem(key);
                                if (cacheItem.cached) {
                                    // The cached flag is dropped when caching is disabled or the
                                    // local file is gone, which makes the item downloadable again.
                                    if (!(cacheEnabled && activity.isCachedFilePresent(cacheItem.fileName))) {
                                        // File doesn't exist on disk so make it available for download.
                                        activity.cacheService.setItemFlag(key, false);
                                        dataChanged = true;
                                    } // end if the file does not exist on disk
                                } // end if it's a cached file
                                else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    // A DOWNLOADED record without the cached flag is either
                                    // confirmed, when the file exists and caching is on, or reset
                                    // to NONE.
                                    if (cacheEnabled && activity.isCachedFilePresent(cacheItem.fileName)) {
                                        activity.cacheService.setItemFlag(key, true);
                                    } // end if the file exists on disk
                                    else { /* file does not exist on disk */
                                        activity.cacheService.setItemStatus(key, CacheItem.CacheState.NONE);
                                    } // end else file does not exist
                                    dataChanged = true;
                                } // end if the file was downloaded
                                CacheItem.CacheState cacheState = cacheItem.state;
                                // Queued items are re-queued only with auto download enabled, and
                                // only if cacheable and not a live stream.
                                if (autoDownloadEnabled && cacheState == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        activity.cacheService.download(item.uri);
                                    } // end if the item can be cached
                                } // end if auto download is enabled and item is queued
                                else if (((cacheState == CacheItem.CacheState.PLAYING) || (cacheState == CacheItem.CacheState.STREAMING))
                                        && ((!servicePlayingPlaylist) || (!isPlayingItem))) {
                                    // The item is not playing anymore.
                                    activity.cacheService.setItemStatus(key, CacheItem.CacheState.STOPPED);
                                    // A record still marked PLAYING or STREAMING is set to STOPPED
                                    // once this list is not playing or the item is not the current
                                    // one.
                                    dataChanged = true;
                                } // end if a cache item is marked as playing but isn't
                            } // end if the cache service knows about this item
                            // Update the state of the playing item.
                            if (servicePlayingPlaylist && isPlayingItem) {
                                CacheItem.CacheState state;
                                // The current item's state follows the service: STREAMING or
                                // PLAYING while playing, PAUSED while paused.
                                if (audioService.isPlaying()) {
                                    if (audioService.isStreaming()) {
                                        state = CacheItem.CacheState.STREAMING;
                                    } // end if streaming
                                    else { /* not streaming */
                                        state = CacheItem.CacheState.PLAYING;
                                    } // end if not streaming
                                } // end if player is playing
                                else {
                                    if (!audioService.isPaused()) {
                                        // A stopped service leaves the current item's record as
                                        // set by the checks above.
                                        continue;
                                    } // end if player is not paused
                                    state = CacheItem.CacheState.PAUSED;
                                } // end else player is not playing
                                activity.cacheService.setItemStatus(key, state);
                                dataChanged = true;
                            } // end if the audio service is playing this item
                        } // end if the item is not null
                    } // end for all items in the list
                } // end if the audio service is not null
                else { /* audio service is null */
                    // Without the audio service, only the on-disk state is reconciled; playback
                    // states are left untouched.
                    int count = activity.playlist.size();
                    for (int i = 0; (i < count) && (!isCancelled()); ++i) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String key = item.uri;
                            if (activity.cacheService.isAvailable(key)) {
                                CacheItem cacheItem = activity.cacheService.getItem(key);
                                if (cacheItem.cached) {
                                    if (cacheEnabled && activity.isCachedFilePresent(cacheItem.fileName)) {
                                        // A cached file that is present needs no change and does
                                        // not count as a data change.
                                        continue;
                                    } // end if the file exists on disk
                                    activity.cacheService.setItemFlag(key, false);
                                } // end if it's a cached file
                                else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        // Records that are neither cached nor DOWNLOADED are
                                        // skipped.
                                        continue;
                                    } // end if the file was not downloaded
                                    if (cacheEnabled && activity.isCachedFilePresent(cacheItem.fileName)) {
                                        activity.cacheService.setItemFlag(key, true);
                                    } // end if the file exists on disk
                                    else { /* file does not exist on disk */
                                        activity.cacheService.setItemStatus(key, CacheItem.CacheState.NONE);
                                    } // end else file does not exist
                                } // end else the item is not cached
                                dataChanged = true;
                            } // end if the cache service knows about this item
                        } // end if the item is not null
                    } // end for all items in the list
                } // end else audio service is null
            } // end if playlist and cache service are available
            else if (activity.playlist != null) {
                AudioCacheService service = activity.cacheService;
            } // end else if only playlist is available
            return dataChanged;
        } // end doInBackground()
    } // end CacheSyncTask

    /**
    * Broadcast receiver to handle intent from AudioCacheService.
    */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        } // end onReceive()
    } // end AudioCacheServiceReceiver

    /**
    * Broadcast receiver to handle intent from AudioService.
    */
    public class AudioServiceReceiver extends BroadcastReceiver {
        /**
         * Every broadcast is ignored while the service is not on this activity's list, so playback
         * of another list never changes these controls.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String str = null;
            // Don't do anything if this activity's playlist is not in the service.
            boolean servicePlayingPlaylist = isServicePlayingPlaylist();
            if (servicePlayingPlaylist) {
                // Update status depending on the state.
                if ("com.belnorex.bible.king.james.broadcast.STATE_CHANGED".equals(action)) {
                    str = intent.getStringExtra("com.belnorex.bible.king.james.extra.STATE");
                    intent.getIntExtra("com.belnorex.bible.king.james.extra.PLAYER_TYPE", 0);
                    // valueOf throws IllegalArgumentException for a state name that is not a
                    // PlaybackState constant.
                    AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(str);
                    switch (state) {
                        case Playing: {
                            updateSeekBar();
                            updatePlayPauseButtons(true);
                            stopTitleBlink();
                        }
                        break;
                        case Paused: {
                            updatePlayPauseButtons(false);
                            if (titleBlinker != null) {
                                titleBlinker.start();
                            }
                        }
                        break;
                        // Stopped resets the bar and time, and blanks the title unless it already
                        // reads "no track".
                        case Stopped: {
                            if (seekBar == null) seekBar = (SeekBar) findViewById(R.id.seekbar);
                            if (seekBar != null) seekBar.setProgress(0);
                            setCurrentTimeText("0:00");
                            updatePlayPauseButtons(false);
                            stopTitleBlink();
                            // Remove the previous status text if it is set.
                            if ((statusText != null) && (!statusText.equals(getString(R.string.no_track)))) setTrackTitle("");
                        }
                        break;
                        // Preparing shows the pause button before playback starts and puts the
                        // loading text in the title.
                        case Preparing: {
                            // Show the service text so the user can see what's loading.
                            if (audioService != null) setTrackTitle(audioService.getNowPlayingText());
                            updatePlayPauseButtons(true);
                            stopTitleBlink();
                            if (seekBar != null) seekBar.setProgress(0);
                            setCurrentTimeText("0:00");
                        }
                        break;
                        default:
                            break;
                    } // end switch
                    // The list is redrawn on every state change.
                    RecyclerView.Adapter adapter = playlistView.getAdapter();
                    if (adapter != null) adapter.notifyDataSetChanged();
                } // end if state changed
                else if ("com.belnorex.bible.king.james.broadcast.POSITION_CHANGED".equals(action)) {
                    // Position updates are dropped while seekBar is null, from onStop until
                    // updateSeekBar runs again.
                    if (seekBar != null) {
                        int position = intent.getIntExtra("com.belnorex.bible.king.james.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    } // end if the seek bar is not null
                } // end else if position changed
                else if ("com.belnorex.bible.king.james.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    str = intent.getStringExtra("com.belnorex.bible.king.james.extra.NOW_PLAYING_TEXT");
                    // Empty text becomes "no track". When the service is stopped and a status
                    // other than "no track" is showing, the title is blanked instead.
                    if ((str == null) || (str.length() == 0)) {
                        str = getString(R.string.no_track);
                    } // end if there's no text
                    else if (audioService != null) {
                        if ((audioService.getState() == AudioService.PlaybackState.Stopped) && (statusText != null) && (!statusText.equals(getString(R.string.no_track)))) {
                            str = "";
                        } // end if the service is stopped
                    } // end else if the audio service is not null
                    setTrackTitle(str);
                } // end else if now playing text changed
                else if ("com.belnorex.bible.king.james.broadcast.TRACK_CHANGED".equals(action)) {
                    // Nothing to do.
                } // end else if track changed
                else if ("com.belnorex.bible.king.james.broadcast.ERROR".equals(action)) {
                    str = intent.getStringExtra("com.belnorex.bible.king.james.extra.ERROR_MESSAGE");
                    // An error message stays in the title until a later broadcast or updateSeekBar
                    // replaces it.
                    if (str != null) {
                        setTrackTitle(str);
                    } // end if we have an error message
                } // end else if error
            } // end if the service is playing this activity's playlist
        } // end onReceive()
    } // end AudioServiceReceiver

    /**
    * Broadcast receiver to handle intent from SetRingtoneService.
    */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.belnorex.bible.king.james.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } // end if action is success
            else if ("com.belnorex.bible.king.james.SetRingtoneService.ERROR".equals(action)) {
            } // end if it's an error
        } // end onReceive()
    } // end SetRingtoneReceiver

    /**
    * Broadcast receiver to handle intents from the playlist manager.
    */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.belnorex.bible.king.james.Audio177986.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before the playlist field is replaced below. It records whether the
                // service was on the old list, or had no list at all, when the broadcast arrived.
                // After the swap the same test would compare against the new list instead. It is
                // false when there is no service.
                boolean isSameList = ((audioService != null) && ((audioService.getPlaylist() == null) || (audioService.getPlaylist().isSamePlaylist(playlist))));
                // The modes are read before the new list is installed, because getRepeatMode and
                // getShuffleMode fall back to the playlist field. Copying them onto the loaded
                // list keeps the user's current choices rather than whatever the loaded list
                // carried.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist pl = Audio177986_PlaylistManager.getCurrentPlaylist();
                if (pl != null) {
                    playlist = pl;
                    // Set the modes so the user's choices won't reset.
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    applyPlaylist(playlist);
                    refreshPlaylistView();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    // A freshly loaded list is written back at once, so the saved copy carries the
                    // modes applied above.
                    savePlaylist();
                    // Update the audio service's playlist reference if the playlists were the same when the broadcast was received.
                    if (isSameList) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    } // end if the current list was playing
                    updateSeekBar();
                    // Blink the time if the audio service is paused for the current playlist.
                    if (audioService != null) {
                        if (isServicePlayingPlaylist() && (audioService.getState() == AudioService.PlaybackState.Paused)) {
                            if (titleBlinker != null) {
                                titleBlinker.start();
                            }
                        } // end if the current playlist is paused in the service
                    } // end if we have a service
                } /* end if the playlist loaded successfully */
            } // end if playlist loaded
            else if ("com.belnorex.bible.king.james.Audio177986.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No saved list could be loaded, so the list is rebuilt through the playlist
                // manager instead. expandPlaylist also starts the refresh indicator; the
                // PLAYLIST_EXPANDED or ERROR_EXPANDING broadcast stops it.
                expandPlaylist();
            } // end else if playlist not loaded
            else if ("com.belnorex.bible.king.james.Audio177986.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same ordering as for PLAYLIST_LOADED: capture whether the service was on the old
                // list before the field is replaced.
                boolean isSameList = ((audioService != null) && ((audioService.getPlaylist() == null) || (audioService.getPlaylist().isSamePlaylist(playlist))));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist pl = Audio177986_PlaylistManager.getCurrentPlaylist();
                if (pl != null) {
                    playlist = pl;
                    // Set the modes so the user's choices won't reset.
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    applyPlaylist(playlist);
                    refreshPlaylistView();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    // Update the audio service's playlist reference if the playlists were the same when the broadcast was received.
                    if (isSameList) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    } // end if the current list was playing
                } // end if the playlist loaded successfully
                // The indicator stops even when the manager returned no list, so an expansion that
                // yields nothing does not leave it running.
                stopRefreshing();
            } // end else if playlist expanded
            else if ("com.belnorex.bible.king.james.Audio177986.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } // end else if playlist saved
            else if ("com.belnorex.bible.king.james.Audio177986.PlaylistManager.broadcast.ERROR".equals(action)) {
                // Only ERROR_EXPANDING has an effect here. A missing status extra is ignored, and
                // valueOf throws IllegalArgumentException for a name that is not a PlaylistStatus
                // constant.
                String statusName = intent.getStringExtra("com.belnorex.bible.king.james.PlaylistManager.extra.STATUS");
                if (statusName != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusName);
                    switch (status) {
                        case ERROR_EXPANDING: {
                            stopRefreshing();
                        }
                        break;
                        default:
                            break;
                    } // end switch
                } // end if there is a status
            } // end else if it's an error
        } // end onReceive()
    } // end PlaylistManagerReceiver

    /**
     * Shows the track info dialog with only the item's own title and description when no metadata
     * could be read.
     */
    static final class FallbackTrackInfoTask implements Runnable {
        final Audio177986 audio;
        final AudioItem item;

        FallbackTrackInfoTask(Audio177986 audio, AudioItem audioitem) {
            this.audio = audio;
            this.item = audioitem;
        }

        @Override
        public final void run() {
            // Dialog 3 is removed first, as on the metadata path.
            this.audio.removeDialog(3);
            this.audio.resetTrackInfo();
            this.audio.prepareTrackInfoDialog();
            this.audio.trackInfoTitle = this.item.title;
            this.audio.trackInfoArtist = "";
            this.audio.trackInfoAlbum = "";
            this.audio.trackInfoYear = "";
            this.audio.trackInfoShoutcast = "";
            this.audio.trackInfoDescription = this.item.description;
            this.audio.refreshTrackInfoViews();
            this.audio.showingTrackInfo = true;
            this.audio.showDialog(2);
            // This label separates the fallback path from the metadata path.
            Analytics.trackEvent("Audio", "Show Track Info", "Error (AssetFileDescriptor)");
        }
    }

    static final class MetadataReadyCallback implements MetadataCallback
    {
        final Audio177986 audio;
        final AudioItem item;

        @Override
        public final void onMetadata(TrackMetadata trackMetadata) {
            // Dialog 3 is removed before dialog 2 opens.
            this.audio.removeDialog(3);
            this.audio.resetTrackInfo();
            this.audio.trackInfoTitle = this.item.title;

            // Null metadata leaves artist, album and year blank rather than keeping values from the
            // previous track.
            if (trackMetadata != null) {
                this.audio.trackInfoArtist = trackMetadata.artist;
                this.audio.trackInfoAlbum = trackMetadata.album;
                this.audio.trackInfoYear = trackMetadata.year;
            } else {
                this.audio.trackInfoArtist = "";
                this.audio.trackInfoAlbum = "";
                this.audio.trackInfoYear = "";
            }

            this.audio.trackInfoShoutcast = "";
            this.audio.trackInfoDescription = this.item.description;
            // The views are refreshed from the fields set above before the dialog is prepared and
            // shown.
            this.audio.refreshTrackInfoViews();
            this.audio.showingTrackInfo = true;
            this.audio.prepareTrackInfoDialog();
            this.audio.showDialog(2);
            Analytics.trackEvent("Audio", "Show Track Info", "MediaMetadata");
        }

        MetadataReadyCallback(Audio177986 audio, AudioItem audioitem) {
            this.audio = audio;
            this.item = audioitem;
        }
    }

    static final class TrackInfoErrorTask implements Runnable {
        final Audio177986 audio;

        TrackInfoErrorTask(Audio177986 audio) {
            this.audio = audio;
        }

        @Override
        public final void run() {
            // Dialog 3 is removed before the message is shown.
            this.audio.removeDialog(3);
            // 1 is Toast.LENGTH_LONG.
            Toast.makeText(this.audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Passes fetched track metadata on to the track info dialog.
     */
    static final class TrackInfoLoadCallback implements MetadataLoader.ResultListener {
        final Audio177986 audio;
        final AudioItem item;

        TrackInfoLoadCallback(Audio177986 audio, AudioItem audioitem) {
            this.audio = audio;
            this.item = audioitem;
        }

        @Override
        public final void onResult(TrackMetadata2 trackMetadata2) {
            this.audio.showTrackInfoDialog(this.item, trackMetadata2);
        }

        @Override
        public final void onError(String s, int i) {
            // Only error codes -3 and -1 keep the stream's uri as lastBadHtml. Other codes are
            // ignored.
            if (i == -3 || i == -1) {
                this.audio.lastBadHtml = this.item.uri;
            }
        }
    }
} // end Audio177986 class
