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
 * Audio track list activity with playback controls.
 */
public class Audio177992 extends AndromoActivity
        implements View.OnClickListener, AudioListAdapter.ContextMenuListener, AudioListAdapter.ItemClickListener {

    private static boolean sFirstRun = true;

    /** Used to manage some aspects of the activity. */
    private static AndromoActivity.ActivityHelper sHelper = new AndromoActivity.ActivityHelper();

    /** The background color of the music controls. */
    private int backgroundColor;

    /** The text currently shown as the track title. */
    private String statusText;

    /** The bound audio service. */
    private AudioService audioService;
    /** Listens to AudioService broadcasts. */
    private AudioServiceReceiver audioServiceReceiver;
    private boolean cacheBound;
    /** The bound audio cache service. */
    private AudioCacheService audioCacheService;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;

    /** Used to register the local broadcast receivers. */
    private LocalBroadcastManager broadcastManager;
    /** Task that syncs what we show in the list with the cache database. */
    private CacheSyncTask cacheSyncTask;

    /** The view that appears in the track info window. */
    private View trackInfoView;

    /** The scroll position of the track info window. */
    int trackInfoScrollY;

    /** The title text field of the track info window. */
    String trackInfoTitle;

    /** The album text field of the track info window. */
    String trackInfoAlbum;

    /** The artist text field of the track info window. */
    String trackInfoArtist;

    /** The year text field of the track info window. */
    String trackInfoYear;

    /** The shoutcast text field of the track info window. */
    String trackInfoShoutcast;

    /** The description text field of the track info window. */
    String trackInfoDescription;

    /** The item we're getting info for. */
    AudioItem pendingItem;

    /** The task used to retrieve track info on a background thread. */
    TrackInfoTask infoTask;

    /** The last stream address for which no 7.html info was found. */
    volatile String lastBadHtml;

    /** True if the playlist can be expanded. */
    private boolean playlistExpandable;

    /** A flag used to determine whether to auto start playback after a playlist is loaded. */
    private boolean playOnLoad;

    /** A flag used to determine whether we may be in the process of a configuration change. */
    private boolean retainedForConfigChange;

    /** The track list RecyclerView. */
    protected RecyclerView trackList;

    /** The layout manager for the track list. */
    protected LinearLayoutManager trackLayoutManager;

    /** The refresh menu item. */
    private MenuItem refreshMenuItem;

    /** True if the refresh spinner should be started once the refresh menu item exists. */
    private boolean startProgressWhenReady;

    /** True if the refresh menu item should be shown. */
    private boolean needsRefresh;

    /** A flag that determines whether we are showing track info. */
    boolean showingTrackInfo;

    /** Our playlist. */
    private Playlist playlist;

    private TrackInfoLoader cacheAdapter;

    /** The seekbar we're updating. */
    private SeekBar seekBar;

    /** The text field that displays the current time. */
    private TextView currentTimeView;

    /** The text field that displays the total time. */
    private TextView totalTimeView;

    /** The text field that displays the track title. */
    private TextView trackTitleView;

    /** The play button. */
    private ImageButton playButton;

    /** The pause button. */
    private ImageButton pauseButton;

    /** The current item. */
    int currentIndex = -1;

    /**
     * A pending permission request code (-1 if no response is pending).
     * 1 = ringtone, 2 = notification sound, 3 = alarm sound
     */
    private int pendingRequestCode = -1;

    /** The track index waiting for the permission response (-1 if none). */
    private int pendingSoundType = -1;

    /** Our stream type. */
    private PlayerType streamType = PlayerType.STREAM;

    /** We use only one Toast message at a time for showing messages. */
    private Toast toast = null;

    /** The primary tint color. */
    private int primaryColorValue = 0xDFFFFFFF;

    /** The tint color used for the shuffle and repeat indicators when they're off. */
    private int secondaryColor = 0xDFFFFFFF;

    /** A flag that's true if the service is bound. */
    private boolean serviceBound = false;

    /** True if we requested binding but it hasn't occurred yet. */
    private boolean bindRequested = false;

    /** True if it's ok to set ringtones */
    private boolean ringtoneAllowed = false;
    /** True if it's ok to set notification sounds */
    private boolean notificationAllowed = false;
    /** True if it's ok to set alarm sounds */
    private boolean alarmAllowed = false;
    /** True if it's ok to share tracks. */
    private boolean shareAllowed = true;
    /** True if the share action is shown in the options menu. */
    private boolean showShareAction = true;

    /** Flag used to make the currentTimeView blink. */
    private boolean blinkVisible = false;

    /** Handler object */
    private final Handler handler = new Handler();

    /** Last device orientation */
    private int lastRotation = -1;

    /** The index of the track we should autoplay after a playlist is loaded. */
    private int autoPlayTrack = -1;

    // Tells the activity what to do when the audio service is (un)bound.
    private ServiceConnection serviceConnection = new ServiceConnection() {
        /**
         * Called when we finally bind to the audio service.
         *
         * @param componentName The component name
         * @param iBinder The audio service binder
         */
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            // refreshPlaybackState runs before the null checks below and copes with a null service
            // by itself.
            audioService = (AudioService) ((ServiceBinder) iBinder).serviceRef.get();
            serviceBound = true;
            refreshPlaybackState();

            // Blink the current time while paused
            if ((audioService != null) && isPlayingThisList()
                    && (audioService.getState() == AudioService.PlaybackState.Paused)) {
                startBlinking();
            }

            if ((playlist != null) && (audioService != null)) {
                Playlist svcList = audioService.getPlaylist();
                if ((svcList != null) && (svcList.size() != 0)) {
                    // The service's object is adopted when it holds the same list. After that, the
                    // activity and the service share one Playlist instance, so a change of current
                    // index or shuffle order is seen by both. The adapter is repointed so the rows
                    // show that shared instance.
                    if (playlist.isSamePlaylist(svcList)) {
                        // Replace local playlist with service playlist if they're the same.
                        playlist = svcList;
                        audioService.startIndex = 0;
                        audioService.setAutoResume(false);
                        AudioListAdapter adapter = (AudioListAdapter) trackList.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(svcList);
                        }
                    }
                } else {
                    // The service has no list or an empty one, so it is given this activity's
                    // list. The resume flag is cleared so the service doesn't resume an older
                    // position.
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoResume(false);
                }

                // autoPlayTrack, taken from the launching intent, wins over playOnLoad. Both are
                // cleared once used, so a later rebind doesn't start playback again. Nothing is
                // played while the playlist is still null; setupList then handles these flags once
                // the list arrives.
                if (autoPlayTrack >= 0) {
                    playTrackAt(autoPlayTrack);
                    autoPlayTrack = -1;
                    playOnLoad = false;
                } else if (playOnLoad) {
                    playTrackAt(0);
                    playOnLoad = false;
                }
            }

            // The shuffle and repeat icons are refreshed on connect because the fallback mode can
            // come from the service once it is bound.
            updateModeIcons();
        } // end onServiceConnected(ComponentName, IBinder)

        /**
         * Called when the audio service is unbound.
         *
         * @param componentName The component name.
         */
        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            serviceBound = false;
        } // end onServiceDisconnected(ComponentName)
    }; // end serviceConnection variable

    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) iBinder).serviceRef.get();
            cacheBound = true;
            // The current cache file is set first so that the entries of the per-activity file
            // merged next land in the shared "audio_cache.dat".
            audioCacheService.setCurrentFile("audio_cache.dat");
            audioCacheService.mergeAndDelete("Audio177992_cache.dat");
            cacheSyncTask = new CacheSyncTask();
            cacheSyncTask.activity = Audio177992.this;
            cacheSyncTask.execute();
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            cacheBound = false;
            // cacheAdapter is dropped together with the binding, so it never outlives the cache
            // service it belongs to.
            cacheAdapter = null;
        }
    }; // end cacheConnection variable

    /** Task used to cause the time display to blink. */
    private BlinkTimer blinkTask = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    }); // end blinkTask variable

    /**
     * Updates the seekbar to represent the current position of the player.
     * Reposts itself every second while playing.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            // The loop ends when the service or the seekbar is gone, which happens after onStop
            // clears seekBar. It also ends when playback stops.
            if ((audioService != null) && (seekBar != null)) {
                int curPos = audioService.getPosition();
                // A position of -1 means none is known, and the time shows 0:00.
                if (curPos != -1) {
                    seekBar.setProgress(curPos);
                    setCurrentTime(TimeFormatter.format(curPos));
                } else {
                    seekBar.setProgress(curPos);
                    setCurrentTime("0:00");
                }
                // The runnable reposts itself every 1000 ms only while playing. Pausing ends the
                // chain, and refreshPlaybackState starts it again.
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressUpdater, 1000L);
                }
            }
        } // end run()
    }; // end progressUpdater variable

    /**
     * Indicates to the user that we're working on updating a playlist. If the menu item doesn't
     * exist yet, the spinner is started once it does.
     */
    private void startRefreshSpinner() {
        // When the refresh menu item doesn't exist yet, startProgressWhenReady records the request.
        // onCreateOptionsMenu then starts the spinner once the item exists.
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            startProgressWhenReady = false;
        } else {
            startProgressWhenReady = true;
        }
    }

    /**
     * Stops the spinning refresh wheel.
     */
    private void stopRefreshSpinner() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        // startProgressWhenReady is cleared even without a menu item, so a stop cancels a deferred start.
        startProgressWhenReady = false;
    }

    /**
     * Updates the seekbar, times, title and buttons to reflect the state of the audio service.
     */
    private void refreshPlaybackState() {
        // The seekbar is looked up on every call because onStop clears the field. Layouts without
        // a seekbar skip all control updates.
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar == null) {
            return;
        }

        // While the service is absent or plays another list, the controls reset to the "no track"
        // state and blinking stops.
        if ((audioService == null) || !isPlayingThisList()) {
            seekBar.setEnabled(false);
            seekBar.setProgress(0);
            updatePlayPauseVisibility(false);
            setCurrentTime("0:00");
            setTotalTime("0:00");
            setTitleText(getString(R.string.no_track));
            stopBlinking();
            RecyclerView.Adapter adapter = trackList.getAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
            return;
        }

        seekBar.setEnabled(true);
        if (!audioService.hasTrack()) {
            seekBar.setProgress(0);
        } else {
            // The maximum is set before the progress, so a position past the old maximum isn't
            // clamped.
            seekBar.setMax(audioService.getDuration());
            // The service's title is shown only when the current title is empty or "no track".
            // This keeps an error message set by the ERROR broadcast.
            if ((trackTitleView == null) || (statusText == null) || (statusText.equals(getString(R.string.no_track)))) {
                setTitleText(audioService.getNowPlayingText());
            }
            int curPos = audioService.getPosition();
            // getCurrentPosition returns -1 when no position is known, shown as 0:00.
            if (curPos != -1) {
                seekBar.setProgress(curPos);
                setCurrentTime(TimeFormatter.format(curPos));
            } else {
                seekBar.setProgress(0);
                setCurrentTime("0:00");
            }
            int duration = audioService.getDuration();
            if (duration != -1) {
                setTotalTime(TimeFormatter.format(duration));
            } else {
                setTotalTime("0:00");
            }
            // The progress loop is started only while playing. A paused player leaves it stopped
            // until the next refresh.
            if (audioService.isPlaying()) { // can't keep updating the progress indicator if we're not playing
                seekBar.postDelayed(progressUpdater, 1000L);
            }
        }

        // The listener is set again on every refresh. A drag on the bar seeks the player only when
        // it is playing this list; otherwise only the time label moves.
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                if (fromUser && (audioService != null)) {
                    if (isPlayingThisList()) {
                        audioService.seekTo(progress);
                    }
                    setCurrentTime(TimeFormatter.format(progress));
                }
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });
        // This runs after the listener is set, so the play and pause buttons match the service
        // even when it has no track.
        updatePlayPauseVisibility(audioService.isPlaying()); // make sure buttons are in the correct state
    } // end refreshPlaybackState()

    /**
     * Starts the blinking of the time indicator.
     */
    private void startBlinking() {
        if (blinkTask != null) {
            blinkTask.start();
        }
    }

    /**
     * Stops the blinking of the time indicator.
     */
    private void stopBlinking() {
        // Blinking may have left the time invisible, so stopping also makes it visible again.
        if ((blinkTask != null) && (currentTimeView != null)) {
            blinkTask.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Resets the seekbar and the current time.
     */
    private void resetProgress() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTime("0:00");
    }

    /**
     * Updates the shuffle and repeat indicators.
     */
    private void updateModeIcons() {
        updateShuffleIcon(currentShuffleMode());
        updateRepeatIcon(currentRepeatMode());
    }

    /**
     * Saves the current playlist to a JSON file asynchronously (using the PlaylistManager class).
     */
    private void savePlaylistFile() {
        Intent intent = new Intent("com.belnorex.bible.king.james.Audio177992.PlaylistManager.action.SAVE", null, this,
                Audio177992_PlaylistManager.class);
        intent.putExtra("com.belnorex.bible.king.james.PlaylistManager.extra.FILENAME", "Audio177992_playlist.json");
        Audio177992_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Used to build a string containing the label of the specified track.
     *
     * @param item The track item
     * @return Returns the track label.
     */
    private String buildTrackLabel(AudioItem item) {
        // The label starts from item.title and appends whatever of artist, album and year
        // is present, in that order, joined by ", ". For example, title "Intro", artist "Ar" and
        // year "1999" give "Intro (Ar, 1999)". A shareable uri is then appended after a space.
        // When the title is empty, only the uri is used, with no details. The result is always passed
        // through R.string.listening_to.
        String s = "";
        if (item != null) {
            if ((item.title != null) && (item.title.length() > 0)) {
                s = item.title;
                String subTitleSep = ", ";
                String subTitle;
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean haveArtist = (artist != null) && (artist.length() > 0);
                boolean haveAlbum = (album != null) && (album.length() > 0);
                boolean haveYear = (year != null) && (year.length() > 0);
                if (haveArtist || haveAlbum || haveYear) {
                    subTitle = s + " (";
                    if (haveArtist) {
                        subTitle = subTitle + artist;
                        if (haveAlbum) {
                            subTitle = subTitle + subTitleSep + album;
                        }
                        if (haveYear) {
                            subTitle = subTitle + subTitleSep + year;
                        }
                    } else if (haveAlbum) {
                        subTitle = subTitle + album;
                        if (haveYear) {
                            subTitle = subTitle + subTitleSep + year;
                        }
                    } else if (haveYear) {
                        subTitle = subTitle + year;
                    }
                    s = subTitle + ")";
                }
                if (item.isRemote()) {
                    s = (s.length() > 0) ? s + " " : s;
                    s = s + item.uri;
                }
            } else if ((item.uri != null) && (item.uri.length() > 0)) {
                s = item.uri;
            }
        }

        return getString(R.string.listening_to, s);
    }

    /**
     * Loads the playlist from a JSON file asynchronously (using the PlaylistManager class).
     *
     * @param maxAgeMilliseconds The maximum age of the playlist in milliseconds
     */
    private void loadPlaylist(long maxAgeMilliseconds) {
        Intent loadIntent = new Intent("com.belnorex.bible.king.james.Audio177992.PlaylistManager.action.LOAD", null, this,
                Audio177992_PlaylistManager.class);
        loadIntent.putExtra("com.belnorex.bible.king.james.PlaylistManager.extra.FILENAME", "Audio177992_playlist.json");
        loadIntent.putExtra("com.belnorex.bible.king.james.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMilliseconds);
        startService(loadIntent);
    }

    /**
     * Shows the track info for the specified item.
     *
     * @param item The playlist item
     * @param metadata The metadata
     */
    private void showTrackInfo(final AudioItem item, final TrackMetadata2 metadata) {
        // infoTask and pendingItem are cleared at once, so a later cancel of the progress dialog
        // or a state save doesn't treat this fetch as still running.
        infoTask = null;
        pendingItem = null;
        if (handler == null) {
            return;
        }

        // The dialog work is posted to the handler because this method is also reached from the
        // metadata callbacks.
        handler.post(new Runnable() {
            /**
             * Posted back to the UI thread to display the dialog with the track info.
             */
            @Override
            public void run() {
                // The progress dialog is removed rather than dismissed, so the next showDialog(3)
                // creates it again and onPrepareDialog starts a new fetch.
                removeDialog(3);
                String shoutcastInfo = "";
                // This is an identity check against the shared empty instance. Both a failed fetch
                // and a skipped fetch pass TrackMetadata2.empty().
                if ((metadata != null) && (metadata != TrackMetadata2.empty())) {
                    // Show radio station metadata.
                    String lineSep = System.getProperty("line.separator");
                    if (metadata.getSongTitle().length() > 0) {
                        trackInfoTitle = item.title + lineSep + lineSep + metadata.getSongTitle();
                    } else {
                        trackInfoTitle = item.title;
                    }
                    // Any non-zero status counts as online.
                    String status = getString((metadata.status != 0) ? R.string.metadata_status_online : R.string.metadata_status_offline);
                    shoutcastInfo = status + lineSep
                            + getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners) + lineSep
                            + getString(R.string.metadata_peak_listeners, metadata.peakListeners) + lineSep
                            + getString(R.string.metadata_max_listeners, metadata.maxListeners) + lineSep
                            + getString(R.string.metadata_bitrate, metadata.bitrate);
                } else {
                    trackInfoTitle = item.title;
                }
                trackInfoShoutcast = shoutcastInfo;
                trackInfoArtist = "";
                trackInfoAlbum = "";
                trackInfoYear = "";
                trackInfoDescription = item.description;
                // New info always opens scrolled to the top. Only a restore after rotation uses a
                // saved offset.
                trackInfoScrollY = 0;

                // Display the track info dialog
                showingTrackInfo = true;
                showDialog(2);
                // The analytics label reflects whether this uri differs from the last address that
                // returned no info.
                Analytics.logEvent("Audio", "Show Track Info", isNewHtml(item.uri) ? "Valid 7.html" : "Invalid 7.html");
            }
        });
    }

    /**
     * Ends the lookup: nothing runs or is pending any more.
     */
    static void cancelTrackInfoRequest(Audio177992 activity) {
        activity.infoTask = null;
        activity.pendingItem = null;
    }

    /**
     * New info opens scrolled to the top.
     */
    static void updateTrackInfoText(Audio177992 activity) {
        activity.trackInfoScrollY = 0;
    }

    /**
     * The info dialog is built afresh for the new info.
     */
    static void prepareTrackInfoDialog(Audio177992 activity) {
        activity.removeDialog(2);
    }

    /**
     * Shows a permission request dialog.
     *
     * @param text A message describing why we need the permission
     * @param yesNoListener The callback function to call when the user presses the yes or no button
     * @param cancelListener The callback function to call when the user cancels the dialog
     */
    private void showPermissionDialog(String text, final DialogInterface.OnClickListener yesNoListener,
            DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this)
            .setMessage(text)
            .setPositiveButton(android.R.string.ok, yesNoListener)
            .setNegativeButton(android.R.string.cancel, yesNoListener)
            .setOnCancelListener(cancelListener)
            .create().show();
    }

    /**
     * Updates the visibility of the play and pause button based on whether we're currently playing.
     *
     * @param isPlaying Pass true if playing, otherwise pass false
     */
    private void updatePlayPauseVisibility(boolean isPlaying) {
        // Playing counts only when the service plays this activity's list. Exactly one of the play
        // and pause buttons is visible.
        if ((isPlaying == true) && isPlayingThisList()) {
            isPlaying = true;
        } else {
            isPlaying = false;
        }

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        } // end if()
        if (playButton != null) {
            if (isPlaying == true) { // if we're playing then hide the play button
                playButton.setVisibility(View.GONE);
            } else { // otherwise show the play button
                playButton.setVisibility(View.VISIBLE);
            } // end else
        } // end if
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        } // end if()
        if (pauseButton != null) {
            if (isPlaying == true) { // if we're playing then show the pause button
                pauseButton.setVisibility(View.VISIBLE);
            } else { // otherwise hide the pause button
                pauseButton.setVisibility(View.GONE);
            } // end else
        } // end if
    } // end updatePlayPauseVisibility(boolean)

    /**
     * Returns true if the specified cache file exists.
     *
     * @param fileName The cache file name
     * @return Returns true if the file exists
     */
    private boolean cacheFileExists(String fileName) {
        return (audioCacheService != null) && (fileName != null) && (fileName.length() > 0)
                && new File(audioCacheService.getFilePath(fileName)).exists();
    }

    /**
     * Used to determine whether a specified path differs from the last bad 7.html path.
     *
     * @param html The specified path
     * @return Returns true if the path is new
     */
    private boolean isNewHtml(String html) {
        return (html != null) && !html.equals(lastBadHtml);
    }

    /**
     * Makes sure we have permission to write to external storage before setting the sound.
     *
     * @param requestCode The type of sound we want to set:
     *                    <ul>
     *                    <li>1 - Use the track as a ringtone</li>
     *                    <li>2 - Use the track as a notification tone</li>
     *                    <li>3 - Use the track as an alarm tone</li>
     *                    </ul>
     * @param mediaType The index of the track
     */
    private void ensureStorageThenSetSound(int requestCode, final int mediaType) {
        // The track index and the kind of sound are stored first, because the permission answer
        // arrives later in onRequestPermissionsResult, which reads pendingSoundType.
        pendingRequestCode = requestCode;
        pendingSoundType = mediaType;
        if (android.support.v4.content.ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE")
                != PackageManager.PERMISSION_GRANTED) {
            // The request code 1, 2 or 3 doubles as the permission request code.
            // onRequestPermissionsResult switches on it to pick the sound type.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                // Explain to the user why the permission is needed
                showPermissionDialog(getString(R.string.file_save_permission_request),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int button) {
                            switch (button) {
                                case DialogInterface.BUTTON_POSITIVE: // yes button pressed
                                    ActivityCompat.requestPermissions(Audio177992.this,
                                            new String[]{ "android.permission.WRITE_EXTERNAL_STORAGE" }, pendingRequestCode);
                                    break; // end case DialogInterface.BUTTON_POSITIVE
                                case DialogInterface.BUTTON_NEGATIVE: // no button pressed
                                default:
                                    // A refusal or a cancel clears both pending values, so a later
                                    // answer can't set a sound.
                                    pendingRequestCode = -1;
                                    pendingSoundType = -1;
                                    break; // end case DialogInterface.BUTTON_NEGATIVE & default
                            } // end switch()
                        } // end onClick(DialogInterface, int)
                    },
                    new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            pendingRequestCode = -1;
                            pendingSoundType = -1;
                        }
                    }
                );
            } else {
                // Request the permission directly.
                ActivityCompat.requestPermissions(this, new String[]{ "android.permission.WRITE_EXTERNAL_STORAGE" }, requestCode);
            }
        } else { // we have the permission to write to external storage
            // With storage already granted, the sound is set at once and the pending values are
            // cleared. A request code other than 1 to 3 only clears them.
            switch (requestCode) {
                case 1:
                    setAsSound(mediaType, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setAsSound(mediaType, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setAsSound(mediaType, RingtoneManager.TYPE_ALARM);
                    break;
            } // end switch()
            pendingRequestCode = -1;
            pendingSoundType = -1;
        }
    }

    /**
     * Updates the icon we use to represent the current shuffle mode in the user interface.
     *
     * @param shuffleMode The current shuffle mode.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode) {
        ImageButton shuffleIcon = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleIcon == null) {
            return;
        }
        final int shuffleOffColor = secondaryColor;
        final int shuffleOnColor = primaryColorValue;
        int shuffleColor;
        switch (shuffleMode) {
            case SEQUENTIAL:
                shuffleIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                shuffleColor = shuffleOffColor;
                break;
            // SHUFFLE keeps the current drawable and only applies the on color.
            case SHUFFLE:
                shuffleColor = shuffleOnColor;
                break;
            default:
                shuffleIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                shuffleIcon.setColorFilter(shuffleOffColor, PorterDuff.Mode.SRC_IN);
                return;
        }
        shuffleIcon.setColorFilter(shuffleColor, PorterDuff.Mode.SRC_IN);
    }

    /**
     * Sets the shuffle mode.
     *
     * @param shuffleMode The shuffle mode
     * @param message The message to display
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {
        // The local list is shuffled first. The service list is shuffled only when its order
        // differs from the local one. When both are the same shared object, the first shuffle
        // already changed it, and shuffling again would reorder it a second time.
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist sPlaylist = (audioService != null) ? audioService.getPlaylist() : null;
        if (sPlaylist != null) {
            sPlaylist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                if ((playlist == null) || !sPlaylist.hasSameOrder(playlist)) {
                    sPlaylist.shuffle();
                }
            }
        }
        updateShuffleIcon(shuffleMode);

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            // Save the new shuffle mode to preferences
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                // This is stored under PLAYLIST_MODE with name(), which savedShuffleMode reads
                // back.
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }

        if ((message != null) && (message.length() > 0)) {
            showToast(message);
        }
    }

    /**
     * Updates the icon we use to represent the current repeat mode in the user interface.
     *
     * @param repeatMode The current repeat mode.
     */
    private void updateRepeatIcon(Playlist.RepeatMode repeatMode) {
        ImageView repeatIcon = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatIcon == null) {
            return;
        }
        final int repeatOffColor = secondaryColor;
        final int repeatOnColor = primaryColorValue;
        int repeatColor;
        switch (repeatMode) {
            case OFF:
                repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                repeatColor = repeatOffColor;
                break;
            case ONE_TRACK:
                repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                repeatColor = repeatOnColor;
                break;
            case ALL_TRACKS:
                repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                repeatIcon.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                repeatColor = repeatOnColor;
                break;
            default:
                repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                repeatIcon.setColorFilter(repeatOffColor, PorterDuff.Mode.SRC_IN);
                return;
        }
        repeatIcon.setColorFilter(repeatColor, PorterDuff.Mode.SRC_IN);
    }

    /**
     * Sets the repeat mode.
     *
     * @param repeatMode The repeat mode
     * @param message The message to display
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        if (audioService != null) {
            // The service's mode is set before the local playlist's; both must agree for the icon
            // and menu to match playback.
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        updateRepeatIcon(repeatMode);

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            // Save the new repeat mode to preferences
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                // This is stored under REPEAT_MODE with name(), which savedRepeatMode reads back.
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }

        if ((message != null) && (message.length() > 0)) {
            showToast(message);
        }
    }

    /**
     * Shows a message using the activity's single Toast.
     *
     * @param message The message to show
     */
    private void showToast(String message) {
        if ((message != null) && (message.length() > 0)) {
            // One Toast is reused, so quick repeated taps replace the text instead of queueing
            // messages.
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * Asks the user for permission to modify the system settings (ringtones, etc.)
     *
     * @param requestCode The type of sound we want to set:
     *                    <ul>
     *                    <li>1 - Use the track as a ringtone</li>
     *                    <li>2 - Use the track as a notification tone</li>
     *                    <li>3 - Use the track as an alarm tone</li>
     *                    </ul>
     * @param mediaType The index of the track
     */
    private void requestWriteSettingsThenSet(final int requestCode, final int mediaType) {
        // The pending values survive until onActivityResult with code 50 uses them or clears them.
        pendingRequestCode = requestCode;
        pendingSoundType = mediaType;
        showPermissionDialog(getString(R.string.write_settings_permission_request),
            new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int button) {
                    switch (button) {
                        case DialogInterface.BUTTON_POSITIVE: // yes button pressed
                            Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                            // The package: uri opens the write-settings page of this app alone.
                            intent.setData(Uri.parse("package:com.belnorex.bible.king.james"));
                            startActivityForResult(intent, 50);
                            break; // end case DialogInterface.BUTTON_POSITIVE
                        case DialogInterface.BUTTON_NEGATIVE: // no button pressed
                        default:
                            pendingRequestCode = -1;
                            pendingSoundType = -1;
                            break; // end case DialogInterface.BUTTON_NEGATIVE & default
                    } // end switch()
                } // end onClick(DialogInterface, int)
            },
            new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    pendingRequestCode = -1;
                    pendingSoundType = -1;
                }
            }
        );
    }

    /**
     * Sets the total time on the screen.
     *
     * @param totalTime The total time
     */
    private void setTotalTime(String totalTime) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        } // end if()
        if (totalTimeView != null) {
            totalTimeView.setText(totalTime);
        } // end if()
    } // end setTotalTime(String)

    /**
     * Used to update the tint of the screen to the new primary color.
     *
     * @param tint The primary color, or -1 to take it from the toolbar theme
     */
    private void applyColors(int tint) {
        // -1 asks for the toolbar theme's primary text color. Because -1 is the marker, opaque
        // white (0xFFFFFFFF) can't be passed as a tint. When the theme has no toolbar_theme, the
        // previous primary color is kept, which starts as 0xDFFFFFFF.
        if (tint == -1) {
            int theme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (theme != 0) {
                tint = ThemeUtils.getTextColor(ThemeUtils.wrapTheme(this, theme));
                primaryColorValue = tint;
            }
        } else {
            primaryColorValue = tint;
        }

        // The secondary color, used for the shuffle and repeat icons, equals the primary unless
        // the toolbar theme supplies its own.
        secondaryColor = primaryColorValue;
        int theme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (theme != 0) {
            secondaryColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.wrapTheme(this, theme), primaryColorValue);
        }

        ImageView playIcon = (ImageView) findViewById(R.id.play);
        if (playIcon != null) {
            playIcon.setColorFilter(primaryColorValue, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseIcon = (ImageView) findViewById(R.id.pause);
        if (pauseIcon != null) {
            pauseIcon.setColorFilter(primaryColorValue, PorterDuff.Mode.SRC_IN);
        }

        TextView trackTitleText = (TextView) findViewById(R.id.track_title);
        if (trackTitleText != null) {
            trackTitleText.setTextColor(primaryColorValue);
        }

        TextView timeCurrentText = (TextView) findViewById(R.id.time_current);
        if (timeCurrentText != null) {
            timeCurrentText.setTextColor(primaryColorValue);
        }

        ImageView prevIcon = (ImageView) findViewById(R.id.prev);
        if (prevIcon != null) {
            prevIcon.setColorFilter(primaryColorValue, PorterDuff.Mode.SRC_IN);
        }
        ImageView nextIcon = (ImageView) findViewById(R.id.next);
        if (nextIcon != null) {
            nextIcon.setColorFilter(primaryColorValue, PorterDuff.Mode.SRC_IN);
        }

        ImageView shuffleIcon = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffleIcon != null) {
            shuffleIcon.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeatIcon = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatIcon != null) {
            repeatIcon.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }

        TextView timeTotalText = (TextView) findViewById(R.id.time_total);
        if (timeTotalText != null) {
            timeTotalText.setTextColor(primaryColorValue);
        }
    }

    /**
     * Uses the SetRingtoneService to set the specified audio file as a ringtone, notification sound, or alarm sound.
     *
     * @param itemIndex The index of the audio track to set
     * @param itemType The type of sound we want to set:
     *                 <ul>
     *                 <li>RingtoneManager.TYPE_RINGTONE</li>
     *                 <li>RingtoneManager.TYPE_NOTIFICATION</li>
     *                 <li>RingtoneManager.TYPE_ALARM</li>
     *                 </ul>
     */
    private void setAsSound(int itemIndex, int itemType) {
        // The checks run in order: storage mounted, playlist present, index valid, not a live
        // stream, and then the ringtone-only phone check. Each failure shows its own long toast.
        if (!isStorageMounted()) {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
                    soundTypeName(itemType)), Toast.LENGTH_LONG).show();
            return;
        }
        if (playlist != null) {
            AudioItem audioItem = playlist.isValidIndex(itemIndex) ? playlist.getItem(itemIndex) : null;
            if (audioItem != null) {
                if (audioItem.type.isLiveStream()) {
                    Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
                            soundTypeName(itemType)), Toast.LENGTH_LONG).show();
                    return;
                }
                // Only ringtones need telephony. Notification and alarm sounds are allowed on
                // devices without a phone.
                if (!canSetRingtone() && (itemType == RingtoneManager.TYPE_RINGTONE)) {
                    Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    return;
                }
                Intent setRingtoneIntent = new Intent(this, SetRingtoneService.class);
                setRingtoneIntent.putExtra("com.belnorex.bible.king.james.SetRingtoneService.AUDIO_ITEM", audioItem);
                setRingtoneIntent.putExtra("com.belnorex.bible.king.james.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                setRingtoneIntent.putExtra("com.belnorex.bible.king.james.SetRingtoneService.RINGTONE_TYPE", itemType);
                startService(setRingtoneIntent);
            } else {
                Toast.makeText(this, R.string.error_could_not_get_selected_item,
                        Toast.LENGTH_LONG).show();
            } // end else
        } else {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        } // end else
    }

    /**
     * Sets the current time on the screen.
     *
     * @param currentTime The current time
     */
    private void setCurrentTime(String currentTime) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(currentTime);
        }
    }

    /**
     * Sets the track title text.
     *
     * @param text The new title text
     */
    private void setTitleText(String text) {
        statusText = text;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        } // end if()
        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    } // end setTitleText(String)

    /**
     * Plays the track at the specified index of the current playlist.
     *
     * @param index The array index of the audio item to play
     */
    private void playTrackAt(int index) {
        if (playlist != null) {
            // The playlist's current index moves even when the play request can't be sent below.
            playlist.setCurrentIndex(index);
        }
        AudioItem audioItem = null;
        // The item comes from the adapter, so nothing plays before setupList has attached one.
        AudioListAdapter adapter = (AudioListAdapter) trackList.getAdapter();
        if (adapter != null) {
            audioItem = adapter.getItem(index);
        }
        // Send the play intent to the audio service
        if ((audioItem != null) && (audioService != null)) {
            // The list is handed to the service before the play intent, so TRACK_INDEX refers to
            // this list.
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            audioService.setAutoResume(false);
            Intent svcIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            svcIntent.putExtra("com.belnorex.bible.king.james.extra.TRACK_INDEX", index);
            startService(svcIntent);
            // The cached title view is cleared so setTitleText looks it up again.
            trackTitleView = null;
            // Without a binding, the same intent is used to bind, and onServiceConnected refreshes
            // the controls.
            if (!serviceBound) {
                bindRequested = true;
                bindService(svcIntent, serviceConnection, Context.BIND_AUTO_CREATE);
            } else {
                refreshPlaybackState();
            }
        }
    }

    /**
     * Returns a string describing the specified type of sound.
     *
     * @param itemType The type of sound:
     *                 <ul>
     *                 <li>RingtoneManager.TYPE_RINGTONE</li>
     *                 <li>RingtoneManager.TYPE_NOTIFICATION</li>
     *                 <li>RingtoneManager.TYPE_ALARM</li>
     *                 </ul>
     * @return Returns a string describing the specified type.
     */
    private String soundTypeName(int itemType) {
        // Only the three RingtoneManager types are accepted; any other value throws
        // IllegalArgumentException.
        switch (itemType) {
            case RingtoneManager.TYPE_RINGTONE: return getString(R.string.ringtone);
            case RingtoneManager.TYPE_NOTIFICATION: return getString(R.string.notification_sound);
            case RingtoneManager.TYPE_ALARM: return getString(R.string.alarm_sound);
            default:
                throw new IllegalArgumentException("Invalid type: " + itemType);
        }
    } // end soundTypeName(int)

    /**
     * Returns the name of the event logged when the user plays an audio item.
     *
     * @return Returns the event name
     */
    private static String getEventName() {
        // This returns "audio_event".
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Expands the activity's playlist asynchronously using the playlist manager service.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.belnorex.bible.king.james.Audio177992.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio177992_PlaylistManager.class);
        // The expander template goes to the manager through its static slot before the service
        // starts. The result comes back in the PLAYLIST_EXPANDED broadcast.
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.id = "Audio177992/playlist_115";
        expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        expander.shuffleMode = currentShuffleMode();
        expander.repeatMode = currentRepeatMode();
        expander.ownerClass = getClass().getName();
        Audio177992_PlaylistManager.setCurrentPlaylist(expander.build());
        intent.putExtra("com.belnorex.bible.king.james.PlaylistManager.extra.FILES_RES_ID", R.array.Audio177992_track_files);
        intent.putExtra("com.belnorex.bible.king.james.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio177992_track_titles);
        intent.putExtra("com.belnorex.bible.king.james.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio177992_track_descriptions);
        intent.putExtra("com.belnorex.bible.king.james.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio177992_track_types);
        intent.putExtra("com.belnorex.bible.king.james.PlaylistManager.extra.FILENAME", "Audio177992_playlist.json");
        intent.putExtra("com.belnorex.bible.king.james.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        // The playlist manager notifies us when it's done
        startService(intent);

        // Indicate to the user that we're working on updating the playlist
        startRefreshSpinner();
    } // end expandPlaylist()

    /**
     * Shows the playlist in the track list and starts a pending auto play.
     */
    private void setupList() {
        if (trackList == null) {
            return;
        }

        // The adapter is created once; later loads only swap its playlist.
        if (trackList.getAdapter() == null) {
            trackList.setAdapter(new AudioListAdapter(this,
                    this,
                    this,
                    playlist,
                    R.layout.audio_list_row_audio177992));
        } else {
            AudioListAdapter adapter = (AudioListAdapter) trackList.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        restoreScroll();
        // Without a bound service, autoPlayTrack and playOnLoad stay set until onServiceConnected
        // acts on them.
        if ((playlist != null) && (audioService != null)) {
            // Auto play starts only when the service is stopped, or paused on a different list. It
            // never interrupts playback already under way. autoPlayTrack is cleared either way.
            if (autoPlayTrack >= 0) {
                boolean sameList = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !sameList)) {
                    playTrackAt(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else {
                if (!playOnLoad) {
                    return;
                }
                boolean sameList = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !sameList)) {
                    playTrackAt(0);
                }
            }
            playOnLoad = false;
        }
    } // end setupList()

    /**
     * Hands the loaded playlist to the audio service, keeping the current track where possible.
     *
     * @param newPlaylist The loaded playlist
     */
    private void syncServicePlaylist(Playlist newPlaylist) {
        // Does nothing unless both the service and the new list exist. If the service holds no
        // list yet, the new list is handed over with no index matching.
        if ((audioService != null) && (newPlaylist != null)) {
            Playlist serviceList = audioService.getPlaylist();
            if (serviceList != null) {
                Playlist.prepare();
                // When the service's list already equals the activity's playlist, the index is
                // left as it is and only the playback state is copied below.
                if (!serviceList.matches(playlist)) {
                    // The service is playing some other list, so it keeps that list and is not
                    // handed this one.
                    if (!serviceList.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    // This keeps the service's current track selected in the reloaded list. If the
                    // service list's current index still holds the item the service is playing,
                    // that index is reused as is. For example, index 4 stays 4. Otherwise the new
                    // list is searched for the item, then for its uri, and the result is -1 when
                    // neither matches.
                    int index = serviceList.getCurrentIndex();
                    if ((index == -1) || !AudioItem.areSame(serviceList.getItem(index), audioService.getCurrentItem())) {
                        AudioItem item = audioService.getCurrentItem();
                        if (item != null) {
                            index = newPlaylist.indexOf(item);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(item.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    // A -1 or out-of-range index leaves the new list's own current index
                    // untouched.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The new list takes over the service's playing, paused or stopped state, so the
                // row highlighting stays correct after the swap.
                newPlaylist.playerState = audioService.getState();
            }
            // Every hand-over of a list to the service in this class is followed by setting
            // retryCount to 0, so a new list never inherits earlier retries.
            audioService.setPlaylist(newPlaylist);
            audioService.startIndex = 0;
        }
    }

    /**
     * Used to get the SharedPreferences object for the audio activities.
     *
     * @return Returns the preferences.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.belnorex.bible.king.james.AudioActivity", MODE_PRIVATE);
    } // end getPrefs()

    /**
     * Returns the saved repeat mode, or the current one if none was saved.
     *
     * @return Returns the repeat mode.
     */
    private Playlist.RepeatMode currentRepeatMode() {
        // The fallbacks below apply only when no preferences object is returned. Otherwise the
        // stored value wins, with OFF as the default.
        Playlist.RepeatMode repeatMode = savedRepeatMode();
        if (repeatMode == null) {
            if (playlist != null) {
                repeatMode = playlist.repeatMode;
            } else if (audioService != null) {
                repeatMode = audioService.getRepeatMode();
            } else {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }
        return repeatMode;
    }

    /**
     * Returns the saved shuffle mode, or the current one if none was saved.
     *
     * @return Returns the shuffle mode.
     */
    private Playlist.ShuffleMode currentShuffleMode() {
        // This works as in currentRepeatMode, with SEQUENTIAL as the stored default.
        Playlist.ShuffleMode shuffleMode = savedShuffleMode();
        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            } else if (audioService != null) {
                shuffleMode = audioService.getShuffleMode();
            } else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }

    /**
     * Returns the repeat mode saved in the preferences, or null if there are no preferences.
     *
     * @return Returns the saved repeat mode
     */
    private Playlist.RepeatMode savedRepeatMode() {
        Playlist.RepeatMode repeatMode = null;

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            // The stored text must be a RepeatMode constant name, as written by setRepeatMode with
            // name(). Renaming a constant makes valueOf throw on a stored old name.
            repeatMode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        } // end if()

        return repeatMode;
    } // end savedRepeatMode()

    /**
     * Returns the shuffle mode saved in the preferences, or null if there are no preferences.
     *
     * @return Returns the saved shuffle mode.
     */
    private Playlist.ShuffleMode savedShuffleMode() {
        Playlist.ShuffleMode shuffleMode = null;

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            // The stored text must be a ShuffleMode constant name, as written by setShuffleMode.
            shuffleMode = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE",
                    Playlist.ShuffleMode.SEQUENTIAL.name()));
        } // end if()

        return shuffleMode;
    } // end savedShuffleMode()

    /**
     * Restores the scroll position of the track list from saved preferences.
     */
    private void restoreScroll() {
        // getPreferences uses this activity's own file, separate from the shared file returned by
        // getPrefs.
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            int listIndex = prefs.getInt("listIndex", 0);
            if (trackLayoutManager != null) {
                trackLayoutManager.scrollToPosition(listIndex);
            }
        }
    } // end restoreScroll()

    /**
     * Saves the track list scroll position and the player state.
     */
    private void saveScroll() {
        int completeIndex;
        if (trackLayoutManager != null) {
            completeIndex = trackLayoutManager.findFirstCompletelyVisibleItemPosition();
            // When no row is fully visible, the saved position falls back to 0, the top of the
            // list.
            if (completeIndex == RecyclerView.NO_POSITION) {
                completeIndex = 0;
            }
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", completeIndex);
                    if (playlist != null) {
                        // playerState and currentTrack are stored alongside the scroll position.
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    } // end saveScroll()

    /**
     * Returns true if the audio service is working with this activity's playlist.
     *
     * @return Returns true if the service's playlist is ours.
     */
    private boolean isPlayingThisList() {
        // Most UI updates are gated on this check so the screen never shows another list's
        // playback.
        return (audioService != null) && (playlist != null) && playlist.isSamePlaylist(audioService.getPlaylist());
    } // end isPlayingThisList()

    /**
     * Returns true if the app may modify the system settings (ringtones, etc.).
     *
     * @return Returns true if the app has permission; false if not.
     */
    private boolean canWriteSettings() {
        // Before API 23 the write-settings permission is granted at install and has no runtime
        // check.
        if (Build.VERSION.SDK_INT < 23) {
            return true;
        }
        return Settings.System.canWrite(this);
    }

    /**
     * Returns true if the current device supports setting ringtones.
     *
     * @return Returns true if the device supports setting ringtones; false if not.
     */
    private boolean canSetRingtone() {
        TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        // A missing TelephonyManager counts as able to set ringtones. Only PHONE_TYPE_NONE
        // refuses.
        return (tm == null) || (tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    /**
     * Returns true if the external storage is mounted.
     *
     * @return Returns true if external storage is ready to use
     */
    private static boolean isStorageMounted() {
        boolean mediaAvailable = Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
        return mediaAvailable;
    }

    /**
     * Called when the theme colors change.
     *
     * @param background The background color of the music controls, or -1 to keep it
     * @param tint The tint color for the controls
     */
    @Override
    protected final void applyColors(int background, int tint) {
        // A background of -1 keeps the current music-control background; the tint is applied
        // either way.
        if (background != -1) {
            backgroundColor = background;
            LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
            if (musicControls != null) {
                musicControls.setBackgroundColor(backgroundColor);
            }
        }
        applyColors(tint);
    }

    /**
     * Provides the context menu for a track.
     *
     * @param menu The menu to fill
     * @param tag The track index
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int tag) {
        // The menu item id carries the track index and the group carries the action, which
        // onContextItemSelected reads back. Out-of-range indexes get no menu items.
        if ((playlist != null) && playlist.isValidIndex(tag)) {
            AudioItem track = playlist.getItem(tag);
            if (track != null) {
                menu.setHeaderTitle(track.title);
                // The Track info entry is added only when the item exists.
                menu.add(6, tag, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // Ringtone also requires a device with telephony, the same check setAsSound makes.
            if (ringtoneAllowed && canSetRingtone()) {
                menu.add(1, tag, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationAllowed) {
                menu.add(2, tag, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmAllowed) {
                menu.add(3, tag, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareAllowed) {
                menu.add(4, tag, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Returns the class names of the activities the user can navigate to.
     *
     * @return Returns an array of class names.
     */
    @Override
    public final String[] getActivityClasses() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * The type name of this activity.
     *
     * @return Returns the type name.
     */
    @Override
    protected final String getActivityType() {
        return "Audio";
    }

    /**
     * Handles a click on a track in the RecyclerView.
     *
     * @param position The track index
     */
    @Override
    public final void onItemClick(int position) {
        // Negative positions, such as RecyclerView.NO_POSITION, are ignored.
        if (position < 0) {
            return;
        }
        playTrackAt(position);
        getEventName();
        getString(R.string.Audio177992_activity_title);
        Analytics.trackEvent("Audio", "Play", "Audio177992");
    }

    /**
     * Returns the title of the activity.
     *
     * @return Returns the title of the activity
     */
    @Override
    protected final String getActivityTitle() {
        return getString(R.string.Audio177992_activity_title);
    }

    @Override
    protected final boolean checkAccess() {
        AndromoActivity.ActivityHelper helper = sHelper;
        String addressSetName = "none";
        return helper.isEnabled(this, addressSetName);
    }

    /**
     * Sets the layout of this activity.
     */
    @Override
    protected final void setContentLayout() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Reloads the ads, including the one in the content area.
     */
    @Override
    public final void refreshAds() {
        super.refreshAds();

        // Display advertisement on the main screen
        LinearLayout contentAdLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadContentAd(this, contentAdLayout);
    } // end reloadAds()

    /**
     * Handles the result of the write settings permission screen.
     *
     * @param requestCode The request code passed to startActivityForResult().
     * @param resultCode The result code.
     * @param data The result data.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The result code isn't relied on; the permission itself is checked again. A grant goes on
        // to the storage check with the pending values, while a refusal clears them.
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if ((pendingRequestCode != -1) && (pendingSoundType != -1)) {
                    ensureStorageThenSetSound(pendingRequestCode, pendingSoundType);
                }
            } else {
                pendingRequestCode = -1;
                pendingSoundType = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Called when one of the on-screen buttons (Play, Pause, etc.) gets clicked.
     *
     * @param view The view that was clicked.
     */
    @Override
    public void onClick(View view) {
        if (view == null) {
            return;
        }

        int viewId = view.getId();

        // Play sends the playlist's current index, or 0 without a playlist. Unlike playTrackAt,
        // this does nothing until the service is bound.
        if (viewId == R.id.play) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.startIndex = 0;
                Intent serviceIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                int trackIndex = (playlist != null) ? playlist.getCurrentIndex() : 0;
                serviceIntent.putExtra("com.belnorex.bible.king.james.extra.TRACK_INDEX", trackIndex);
                serviceIntent.putExtra("com.belnorex.bible.king.james.extra.PLAYER_TYPE", 0);
                startService(serviceIntent);

                getEventName();
                getString(R.string.Audio177992_activity_title);
                Analytics.trackEvent("Audio", "Play", "Audio177992");
            }
        } else if (viewId == R.id.pause) {
            if (audioService != null) {
                Intent serviceIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                startService(serviceIntent);
            }
        } else if (viewId == R.id.stop) {
            if (audioService != null) {
                Intent serviceIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(serviceIntent);
            }
        } else if (viewId == R.id.prev) {
            // When the service isn't playing this list, previous and next only move the local
            // cursor and redraw the rows, with no playback.
            if (isPlayingThisList()) {
                Intent serviceIntent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                startService(serviceIntent);
            } else if (playlist != null) {
                playlist.previous();
                RecyclerView.Adapter adapter = trackList.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (viewId == R.id.next) {
            if (isPlayingThisList()) {
                Intent serviceIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                startService(serviceIntent);
            } else if (playlist != null) {
                playlist.next(Playlist.AdvanceReason.MANUAL);
                RecyclerView.Adapter adapter = trackList.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (viewId == R.id.indicator_shuffle) {
            // Any mode other than SEQUENTIAL switches to SEQUENTIAL.
            Playlist.ShuffleMode mode = currentShuffleMode();
            if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
                mode = Playlist.ShuffleMode.SHUFFLE;
                setShuffleMode(mode, getString(R.string.audio_shuffle_is_on));
            } else {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
                setShuffleMode(mode, getString(R.string.audio_shuffle_is_off));
            }
        } else if (viewId == R.id.indicator_repeat) {
            Playlist.RepeatMode mode = currentRepeatMode();
            // Repeat cycles through OFF, ONE_TRACK, ALL_TRACKS and back to OFF.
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
            } // end switch()
        } // end if
    } // onClick()

    /**
     * Invoked when an item in the context menu has been selected.
     *
     * @param item The menu item selected; its id is the track index and its group the action.
     * @return Returns true if we handle the menu event.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        // An item id of -1 carries no track index and is passed to the superclass.
        if (itemId == -1) {
            return super.onContextItemSelected(item);
        }
        int groupId = item.getGroupId();
        // The group id is the action and the item id is the track index, as set by
        // onCreateItemContextMenu.
        switch (groupId) {
            case 1: // set ringtone
                // Setting a sound needs the system write-settings permission first, and then
                // storage. The settings screen returns through onActivityResult with code 50.
                if (ringtoneAllowed) {
                    if (canWriteSettings()) {
                        ensureStorageThenSetSound(1, itemId);
                    } else {
                        requestWriteSettingsThenSet(1, itemId);
                    }
                }
                break;
            case 2: // set notification sound
                if (notificationAllowed) {
                    if (canWriteSettings()) {
                        ensureStorageThenSetSound(2, itemId);
                    } else {
                        requestWriteSettingsThenSet(2, itemId);
                    }
                }
                break;
            case 3: // set alarm sound
                if (alarmAllowed) {
                    if (canWriteSettings()) {
                        ensureStorageThenSetSound(3, itemId);
                    } else {
                        requestWriteSettingsThenSet(3, itemId);
                    }
                }
                break;
            case 4: // share
                if (shareAllowed) {
                    String shareMessage = null;
                    if (playlist != null) {
                        AudioItem track = playlist.getItem(itemId);
                        if (track != null) {
                            shareMessage = buildTrackLabel(track);
                            if (shareMessage.length() == 0) {
                                shareMessage = getString(R.string.listening_to, AdGate.getTitle(this, currentIndex));
                            }
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }

                    Intent sendIntent = null;
                    // shareMessage stays null when the playlist or track is missing. Then no share
                    // intent is sent and the toast above stands.
                    if (shareMessage != null) {
                        sendIntent = new Intent(Intent.ACTION_SEND);
                        sendIntent.setType("text/plain");
                        sendIntent.putExtra(Intent.EXTRA_TEXT, shareMessage);
                    } // end if()
                    if (sendIntent != null) {
                        startActivity(sendIntent);
                    }
                }
                break;
            case 6: { // Track info
                if (playlist != null) {
                    AudioItem track = playlist.getItem(itemId);
                    if (track != null) {
                        pendingItem = track;
                        showDialog(3);
                    }
                }
                break;
            }
            case 11: { // Download and play
                if (playlist != null) {
                    AudioItem track = playlist.getItem(itemId);
                    // Download-and-play applies only to downloadable tracks that are not live
                    // streams. Other tracks are ignored without a message.
                    if ((track != null) && track.isDownloadable() && !track.type.isLiveStream()) {
                        // Fresh request codes from IdGenerator keep these PendingIntents apart.
                        // With flags 0, Android returns an existing PendingIntent that has the
                        // same request code and an equal intent, keeping its old extras. Without
                        // unique codes, a second download-and-play could start the first track.
                        int playRequestCode = IdGenerator.next();
                        Playlist playIntentPlaylist = playlist;
                        String trackTitle = track.title;
                        Intent playIntent = new Intent("com.belnorex.bible.king.james.audio.action.PLAY",
                                null,
                                this,
                                AudioService.class);
                        playIntent.putExtra("com.belnorex.bible.king.james.extra.TRACK_INDEX", itemId);
                        playIntent.putExtra("com.belnorex.bible.king.james.extra.PLAYER_TYPE", 0);
                        // The playlist id and the manager's action prefix travel with the play
                        // intent, which fires later when the download completes.
                        if (playIntentPlaylist != null) {
                            playIntent.putExtra("com.belnorex.bible.king.james.extra.PLAYLIST_ID", playIntentPlaylist.id);
                        }
                        playIntent.putExtra("com.belnorex.bible.king.james.extra.PLAYLIST_MANAGER_PREFIX",
                                Audio177992_PlaylistManager.getActionPrefix());
                        if ((trackTitle != null) && !trackTitle.isEmpty()) {
                            playIntent.putExtra("com.belnorex.bible.king.james.extra.TITLE", trackTitle);
                        }
                        // The playlist load intent is wrapped in its own PendingIntent with
                        // another fresh request code, for the same reason as above.
                        Intent playlistLoadIntent = Audio177992_PlaylistManager.createLoadIntent(this, "Audio177992_playlist.json");
                        playIntent.putExtra("com.belnorex.bible.king.james.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this,
                                        IdGenerator.next(), // requestCode
                                        playlistLoadIntent, // intent
                                        0 // flags
                                )
                        );
                        PendingIntent playPendingIntent =
                                PendingIntent.getService(this,
                                        playRequestCode, // requestCode
                                        playIntent, // intent
                                        0 // flags
                                );
                        if (playPendingIntent != null) {
                            // A bound cache service is called directly. Otherwise the download is
                            // started through an intent, with the play PendingIntent sent along as
                            // the AUTOPLAY_INTENT extra.
                            if (audioCacheService != null) {
                                audioCacheService.startDownload(track.uri, false, true, playPendingIntent);
                            } else {
                                Intent serviceIntent = new Intent("com.belnorex.bible.king.james.AudioCache.action.DOWNLOAD",
                                        null,
                                        getApplicationContext(),
                                        AudioCacheService.class);
                                serviceIntent.putExtra("com.belnorex.bible.king.james.extra.FROM_URI", track.uri);
                                serviceIntent.putExtra("com.belnorex.bible.king.james.extra.AUTOPLAY", true);
                                serviceIntent.putExtra("com.belnorex.bible.king.james.extra.AUTOPLAY_INTENT", playPendingIntent);
                                startService(serviceIntent);
                            }
                            getEventName();
                            getString(R.string.Audio177992_activity_title);
                            Analytics.trackEvent("Audio", "Play", "Audio177992");
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        } // end else
                    } // end if()
                } // end if
                break; // end case 11
            }
            case 12: { // Download
                if (playlist != null) {
                    AudioItem track = playlist.getItem(itemId);
                    if ((track != null) && track.isDownloadable() && !track.type.isLiveStream()) {
                        // This goes through an intent when the cache service isn't bound yet, and
                        // through the queue when it is. Download only, with no autoplay.
                        if (audioCacheService == null) {
                            Intent serviceIntent = new Intent("com.belnorex.bible.king.james.AudioCache.action.DOWNLOAD",
                                    null,
                                    getApplicationContext(),
                                    AudioCacheService.class);
                            serviceIntent.putExtra("com.belnorex.bible.king.james.extra.FROM_URI", track.uri);
                            serviceIntent.putExtra("com.belnorex.bible.king.james.extra.AUTOPLAY", false);
                            startService(serviceIntent);
                        } else {
                            audioCacheService.download(track.uri);
                        }
                    }
                } // end if
                break; // end case 12
            }
            case 13: {
                // Removing a cache entry needs the bound service; when it isn't bound, nothing
                // happens.
                if ((playlist != null) && (audioCacheService != null)) {
                    AudioItem track = playlist.getItem(itemId);
                    if (track != null) {
                        audioCacheService.cancelDownload(track.uri);
                    }
                } // end if
                break; // end case 13
            }
            case 14:
            case 15: { // Play
                playTrackAt(itemId);
                getEventName();
                getString(R.string.Audio177992_activity_title);
                Analytics.trackEvent("Audio", "Play", "Audio177992");
                break; // end case 14, 15
            }
            case 16: { // Pause
                // Pause and stop act only on the current track of this activity's list. A menu
                // opened on another row does nothing.
                if ((audioService != null) && (playlist != null) &&
                        isPlayingThisList() && playlist.isCurrentIndex(itemId)) {
                    audioService.startIndex = 0;
                    audioService.setAutoResume(false);
                    Intent serviceIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(serviceIntent);
                } // end if
                break; // end case 16
            }
            case 17: { // Stop
                if ((audioService != null) && (playlist != null) &&
                        isPlayingThisList() && playlist.isCurrentIndex(itemId)) {
                    audioService.startIndex = 0;
                    audioService.setAutoResume(false);
                    Intent serviceIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(serviceIntent);
                } // end if
                break; // end case 17
            }
            case 18: { // Rewind to the start
                if ((audioService != null) && (playlist != null)) {
                    boolean updateCache = false;
                    // The player is moved to 0 only when the row is the track now playing. In
                    // either branch the saved cache position is reset to 0 when the cache service
                    // is bound, and the rows are redrawn.
                    if (isPlayingThisList() && playlist.isCurrentIndex(itemId)) {
                        audioService.startIndex = 0;
                        audioService.setAutoResume(false);
                        audioService.seekTo(0);
                        if (audioCacheService != null) {
                            audioCacheService.setItemSize(playlist.getUri(itemId), 0);
                        }
                        updateCache = true;
                    } else if (audioCacheService != null) {
                        audioCacheService.setItemSize(playlist.getUri(itemId), 0);
                        updateCache = true;
                    }
                    if (updateCache) {
                        RecyclerView.Adapter adapter = trackList.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                } // end if
                break; // end case 18
            }
            case 19: { // Delete
                if (playlist != null) {
                    AudioItem track = playlist.getItem(itemId);
                    if (track != null) {
                        // This deletes through an intent when the cache service isn't bound, or
                        // directly when it is.
                        if (audioCacheService == null) {
                            Intent serviceIntent = new Intent("com.belnorex.bible.king.james.AudioCache.action.DELETE",
                                    null,
                                    getApplicationContext(),
                                    AudioCacheService.class);
                            serviceIntent.putExtra("com.belnorex.bible.king.james.extra.FROM_URI", track.uri);
                            startService(serviceIntent);
                        } else {
                            audioCacheService.deleteItem(track.uri);
                        }
                    }
                } // end if
                break; // end case 19
            }
            default:
                return super.onContextItemSelected(item);
        }

        return true;
    } // end onContextItemSelected(MenuItem)

    /**
     * Sets up the controls, the track list and the playlist.
     *
     * @param savedInstanceState The saved state from the last time the activity was used
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);

        // Set the activity title
        setActivityTitle(R.string.Audio177992_activity_title);

        // Inflate the music controls
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            // -1 is View.NO_ID, so the inflated root keeps the id from its own layout.
            stub.setInflatedId(-1);
            View inflated = stub.inflate();
            if (inflated == null) {
                stub.setVisibility(View.GONE);
            } // end if()
        }
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }
        ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }
        ImageButton nextButton = (ImageButton) findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }
        ImageButton shuffleIcon = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleIcon != null) {
            shuffleIcon.setOnClickListener(this);
        }
        ImageButton repeatIcon = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatIcon != null) {
            repeatIcon.setOnClickListener(this);
        }

        // Set up the track list
        trackList = (RecyclerView) findViewById(R.id.recycler);
        trackList.setHasFixedSize(true);
        trackLayoutManager = new LinearLayoutManager(this);
        trackList.setLayoutManager(trackLayoutManager);

        // Restore the UI state, e.g. after a rotation
        boolean gettingTrackInfo;
        if (savedInstanceState != null) {
            gettingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = gettingTrackInfo;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            // A saved pending item means a track info fetch was under way, and onPrepareDialog
            // starts it again when the dialog is restored.
            if (pendingItem != null) {
                gettingTrackInfo = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTitleText(statusText);
            }
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needsRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            gettingTrackInfo = false;
        } // end if()

        // A track to play once the list is loaded may be passed in the intent
        Intent intent = getIntent();
        if ((intent != null) && (savedInstanceState == null)) {
            // -1 means no track is to be auto played.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        } // end if()
        playOnLoad = false;

        // While the manager is busy, no second load is started. Its broadcast will deliver the
        // list, and only the spinner is restored.
        if (!Audio177992_PlaylistManager.isLoading(this)) {
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio177992_track_types,
                    R.array.Audio177992_track_files);
            if (playlistExpandable == true) {
                needsRefresh = true;
                // Unless track info is shown, load a saved playlist that's less than one day old.
                long maxAge = (!showingTrackInfo && !gettingTrackInfo) ? 86400000L : 0L;
                // 86400000 ms is 24 × 60 × 60 × 1000, one day.
                loadPlaylist(maxAge);
            } else {
                // A list that can't be expanded is built straight from the resource arrays, with
                // no saved file involved.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.id = "Audio177992/playlist_115";
                Playlist.PlaylistExpander filled = expander.addTracks(this,
                        R.array.Audio177992_track_files,
                        R.array.Audio177992_track_titles,
                        R.array.Audio177992_track_descriptions,
                        R.array.Audio177992_track_types);
                filled.expandMode = Playlist.ExpandMode.AUTOMATIC;
                filled.shuffleMode = currentShuffleMode();
                filled.repeatMode = currentRepeatMode();
                filled.ownerClass = getClass().getName();
                playlist = filled.build();
                setupList();
            }
        } else {
            // After a rotation these flags were already restored from the bundle, so they are
            // computed again only on a fresh start.
            if (savedInstanceState == null) {
                boolean expandable = Playlist.isExpandable(this,
                        R.array.Audio177992_track_types,
                        R.array.Audio177992_track_files);
                playlistExpandable = expandable;
                needsRefresh = expandable;
            }

            // If we're in the process of expanding a playlist, indicate to the user that we're working on it.
            if (Audio177992_PlaylistManager.isExpanding(this)) {
                startRefreshSpinner();
            }
        }

        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Display advertisement on the main screen
        LinearLayout contentAdLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadContentAd(this, contentAdLayout);

        Display display = ((WindowManager) (getSystemService(WINDOW_SERVICE))).getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }

        // The colors are applied last, once the music controls have been inflated.
        applyColors(-1);
    } // end onCreate(Bundle)

    /**
     * Creates a dialog for the activity.
     *
     * @param id The type of dialog to create:
     *           <ul>
     *           <li>2 - Track info dialog</li>
     *           <li>3 - Progress dialog shown while getting track info</li>
     *           </ul>
     * @return Returns the dialog.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case 2: {
                LayoutInflater inflater = LayoutInflater.from(this);
                // The inflated view is kept in trackInfoView, where onPrepareDialog fills it and
                // onSaveInstanceState reads its scroll offset.
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int whichButton) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;
            }
            case 3: {
                ProgressDialog progress = new ProgressDialog(this);
                dialog = progress;
                progress.setMessage(getString(R.string.getting_track_info));
                progress.setIndeterminate(true);
                progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // A cancel stops the running fetch and removes the dialog, so the next
                        // showDialog(3) prepares it again and fetches anew.
                        if (infoTask != null) {
                            infoTask.cancel(true);
                            infoTask = null;
                            pendingItem = null;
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
    } // end onCreateDialog(int)

    /**
     * Inflates the options menu.
     *
     * @param menu The menu to inflate
     * @return Returns true if the menu should be shown
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        // The share action is forced onto the action bar when shown, and removed from the menu
        // otherwise.
        if (showShareAction) {
            MenuItem share = menu.findItem(R.id.share);
            if (share != null) {
                share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (share != null) {
                    share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    share.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        // refreshMenuItem is kept for the spinner. A refresh that was requested before the menu
        // existed starts here.
        if (needsRefresh) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                startRefreshSpinner();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.createOptionsMenu(inflater, menu);
    } // end onCreateOptionsMenu(Menu)

    @Override
    public void onDestroy() {
        // The running info task is cancelled so its callback finds no pending item after the
        // activity is gone.
        if (infoTask != null) {
            infoTask.cancel(true);
            infoTask = null;
        }
        pendingItem = null;
        audioService = null;
        super.onDestroy();
    }

    /**
     * Handles the selection of an options menu item.
     *
     * @param item The menu item selected
     * @return Returns true if this method handled the event.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        boolean handled = false;
        switch (itemId) {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            case R.id.refresh: {
                // The scroll position is saved before expanding so the reloaded list can restore
                // it.
                saveScroll();
                expandPlaylist();
                getEventName();
                getString(R.string.Audio177992_activity_title);
                Analytics.trackEvent("Audio", "Refresh", "Audio177992");
                Analytics.logEvent("Audio", "Refresh", null);
                handled = true;
                break;
            }
            case R.id.repeat_mode_all: {
                if (playlist != null) {
                    Playlist.RepeatMode repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                    setRepeatMode(repeatMode, null);
                    handled = true;
                }
                break;
            }
            case R.id.repeat_mode_off: {
                if (playlist != null) {
                    Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                    setRepeatMode(repeatMode, null);
                    handled = true;
                }
                break;
            }
            case R.id.repeat_mode_single: {
                if (playlist != null) {
                    Playlist.RepeatMode repeatMode = Playlist.RepeatMode.ONE_TRACK;
                    setRepeatMode(repeatMode, null);
                    handled = true;
                }
                break;
            }
            case R.id.share: {
                String shareMessage = "";
                // The share text is taken from the service's track first, then from the local
                // current track, and finally from the fallback display name.
                if ((audioService != null) && audioService.hasTrack()) {
                    String title = audioService.getNowPlayingText();
                    if ((title != null) && (title.length() > 0) && !title.equals(getString(R.string.no_track))) {
                        shareMessage = getString(R.string.listening_to, title);
                    } // end if()
                    AudioItem currentItem = audioService.getCurrentItem();
                    if ((currentItem != null) && currentItem.isRemote()) {
                        shareMessage = (shareMessage.length() > 0) ? shareMessage + " " : "";
                        shareMessage += currentItem.uri;
                    } // end if()
                } else if ((playlist != null) && (playlist.getCurrentIndex() != -1)) {
                    shareMessage = buildTrackLabel(playlist.getCurrentItem());
                } // end else

                if (shareMessage.length() == 0) {
                    shareMessage = getString(R.string.listening_to, AdGate.getTitle(this, currentIndex));
                } // end if()

                // Share the text
                Intent sendIntent = new Intent(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                sendIntent.putExtra(Intent.EXTRA_TEXT, shareMessage);
                startActivity(sendIntent);
                handled = true;
                break;
            }
            case R.id.shuffle_mode_off: {
                // The shuffle items don't set handled, so the superclass also receives them.
                Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                setShuffleMode(shuffleMode, null);
                break;
            }
            case R.id.shuffle_mode_on: {
                Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                setShuffleMode(shuffleMode, null);
                break;
            }
            case R.id.stop: {
                // Send the stop intent to the audio service
                if (audioService != null) {
                    Intent serviceIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(serviceIntent);
                } // end if
                handled = true;
                break;
            }
        } // end switch()

        return handled || super.onOptionsItemSelected(item);
    } // end onOptionsItemSelected(MenuItem)

    @Override
    public void onPause() {
        super.onPause();

        // The scroll position is saved on every pause so restoreScroll finds it after a reload or
        // restart.
        saveScroll();
        retainedForConfigChange = false;
    }

    /**
     * Prepares a dialog before it's shown.
     *
     * @param id The type of dialog to prepare:
     *           <ul>
     *           <li>2 - Track info dialog</li>
     *           <li>3 - Progress dialog; starts loading the track info</li>
     *           </ul>
     * @param dialog The dialog to prepare.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        switch (id) {
            case 2: {
                // The fields are filled only while showingTrackInfo is set and the view exists.
                // Each section is hidden when its text is null or empty.
                if ((!showingTrackInfo) || (trackInfoView == null)) {
                    break;
                }

                // Update the track info dialog
                TextView titleTextView = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (titleTextView != null) {
                    titleTextView.setText((trackInfoTitle != null) && (trackInfoTitle.length() > 0) ?
                            trackInfoTitle : getString(R.string.track_has_no_title));
                }
                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistTextView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0)) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (artistTextView != null) {
                        artistTextView.setText(trackInfoArtist);
                        artistTextView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.GONE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.GONE);
                    }
                    if (artistTextView != null) {
                        artistTextView.setVisibility(View.GONE);
                    }
                }
                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                TextView albumTextView = (TextView) trackInfoView.findViewById(R.id.album_text);
                if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0)) {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.VISIBLE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.VISIBLE);
                    }
                    if (albumTextView != null) {
                        albumTextView.setText(trackInfoAlbum);
                        albumTextView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.GONE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.GONE);
                    }
                    if (albumTextView != null) {
                        albumTextView.setVisibility(View.GONE);
                    }
                }
                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                TextView yearTextView = (TextView) trackInfoView.findViewById(R.id.year_text);
                if ((trackInfoYear != null) && (trackInfoYear.length() > 0)) {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.VISIBLE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.VISIBLE);
                    }
                    if (yearTextView != null) {
                        yearTextView.setText(trackInfoYear);
                        yearTextView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.GONE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.GONE);
                    }
                    if (yearTextView != null) {
                        yearTextView.setVisibility(View.GONE);
                    }
                }
                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastTextView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0)) {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastTextView != null) {
                        shoutcastTextView.setText(trackInfoShoutcast);
                        shoutcastTextView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.GONE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.GONE);
                    }
                    if (shoutcastTextView != null) {
                        shoutcastTextView.setVisibility(View.GONE);
                    }
                }
                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionTextView = (TextView) trackInfoView.findViewById(R.id.description_text);
                if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0)) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (descriptionTextView != null) {
                        descriptionTextView.setText(trackInfoDescription);
                        descriptionTextView.setVisibility(View.VISIBLE);
                        // Restore the scroll position of the dialog
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // The scroll is posted because scrollTo has no effect before the
                            // dialog's content is laid out.
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                } // end run()
                            });
                        } // end if()
                        break;
                    }
                } else {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.GONE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.GONE);
                    }
                    if (descriptionTextView != null) {
                        descriptionTextView.setVisibility(View.GONE);
                    }
                } // end else
                break; // end case 2
            }
            case 3: {
                // onPrepareDialog runs on every showDialog(3), so each showing of the progress
                // dialog starts one fetch for pendingItem.
                final AudioItem item = pendingItem;
                if (item == null) {
                    // The removal is posted to the handler rather than done inside the prepare
                    // callback.
                    if (handler != null) {
                        handler.post(new TrackInfoUnavailableRunnable(this));
                    }
                    Analytics.logEvent("Audio", "Show Track Info", "Error (AudioItem null)");
                } else if (item.type.isLiveStream()) {
                    // Live stream: read the station info unless this address failed before.
                    if (isNewHtml(item.uri)) {
                        pendingItem = item;
                        MetadataLoader.ResultListener listener = new TrackInfoResultListener(this, item);
                        MetadataLoader task = new MetadataLoader(listener);
                        infoTask = task;
                        task.execute(new String[]{ item.uri });
                    } else {
                        showTrackInfo(item, TrackMetadata2.empty());
                    }
                } else { // Not a live stream (e.g. an on-demand file)
                    pendingItem = item;
                    MetadataCallback listener = new TrackInfoMetadataCallback(this, item);
                    if (item.isAsset()) { // a file in the package's assets/ folder
                        AssetInfoTask task = new AssetInfoTask(listener);
                        infoTask = task;
                        try {
                            String filename = item.uri;
                            // Asset tracks sit under the playlist folder when one is set. For
                            // example, folder "a" and file "b.mp3" give "a/b.mp3".
                            String playlistSubdir = (playlist != null) ? playlist.folder : null;
                            String path = ((playlistSubdir != null) && !"".equals(playlistSubdir))
                                    ? playlistSubdir + "/" + filename : filename;
                            task.execute(new AssetFileDescriptor[]{ getAssets().openFd(path) });
                        } catch (IOException e) {
                            e.printStackTrace();
                            infoTask = null;
                            pendingItem = null;
                            if (handler != null) {
                                handler.post(new ErrorTrackInfoRunnable(this, item));
                            }
                        }
                    } else {
                        StreamInfoTask task = new StreamInfoTask(listener);
                        infoTask = task;
                        task.execute(new String[]{ item.uri });
                    }
                }
                break; // end case 3
            }
        } // end switch()
    } // end onPrepareDialog(int, Dialog)

    /**
     * Checks the current shuffle and repeat modes in the options menu.
     *
     * @param menu The menu to prepare
     * @return Returns true if the menu should be displayed
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleMode = menu.findItem(R.id.shuffle_mode);
        if (shuffleMode != null) {
            SubMenu shuffleModeMenu = shuffleMode.getSubMenu();
            if (shuffleModeMenu != null) {
                Playlist.ShuffleMode curMode = currentShuffleMode();
                MenuItem shuffleModeMenuItem = shuffleModeMenu.findItem((curMode == Playlist.ShuffleMode.SEQUENTIAL) ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (shuffleModeMenuItem != null) {
                    shuffleModeMenuItem.setChecked(true);
                }
            }
        }

        MenuItem repeatMode = menu.findItem(R.id.repeat_mode);
        if (repeatMode != null) {
            SubMenu repeatModeMenu = repeatMode.getSubMenu();
            if (repeatModeMenu != null) {
                Playlist.RepeatMode curMode = currentRepeatMode();
                int menuItemId;
                switch (curMode) {
                    case ONE_TRACK:
                        menuItemId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        menuItemId = R.id.repeat_mode_all;
                        break;
                    case OFF:
                    default:
                        menuItemId = R.id.repeat_mode_off;
                        break;
                }
                MenuItem repeatModeMenuItem = repeatModeMenu.findItem(menuItemId);
                if (repeatModeMenuItem != null) {
                    repeatModeMenuItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    } // end onPrepareOptionsMenu(Menu)

    /**
     * Callback received when a permissions request has been completed.
     *
     * @param requestCode The request code passed to requestPermissions()
     * @param permissions The requested permissions.
     * @param grantResults The grant results for the corresponding permissions.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
            int[] grantResults) {
        switch (requestCode) {
            case 1: { // set ringtone
                // pendingSoundType holds the track index stored before the request. The grant
                // decides only whether the sound is set.
                if ((grantResults.length > 0)
                        && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setAsSound(pendingSoundType, RingtoneManager.TYPE_RINGTONE);
                } // end if()
                break;
            }
            case 2: { // set notification sound
                if ((grantResults.length > 0)
                    && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setAsSound(pendingSoundType, RingtoneManager.TYPE_NOTIFICATION);
                } // end if()
                break;
            }
            case 3: { // set alarm sound
                if ((grantResults.length > 0)
                    && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setAsSound(pendingSoundType, RingtoneManager.TYPE_ALARM);
                } // end if()
                break;
            }
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            } // end default
        } // end switch()

        // Indicate that we're no longer waiting for a permission request response
        pendingRequestCode = -1;
        pendingSoundType = -1;
    } // end onRequestPermissionsResult(int, String[], int[])

    /**
     * Refreshes or reloads an expandable playlist when the user comes back to the activity.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        // Only expandable lists are refreshed on return. An expanded list is expanded again, and a
        // saved one is reloaded if it is under one day old (86400000 ms).
        if (playlistExpandable == true) {
            AdManager.refresh();

            PlaylistStatus status = Audio177992_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
            }
        } // end if()
    } // end onRestart()

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();
    } // end onResume()

    /**
     * Records that the activity is being retained for a configuration change.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainedForConfigChange = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Saves the state needed to restore the activity, e.g. after a rotation.
     *
     * @param savedInstanceState The Bundle used to save the state of the activity.
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);

        if (pendingItem != null) {
            savedInstanceState.putParcelable("GettingTrackInfo", pendingItem);
        } // end if()
        savedInstanceState.putString("LastBad7Html", lastBadHtml);
        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && (trackInfoView != null)) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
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
        savedInstanceState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        savedInstanceState.putBoolean("NeedRefreshAction", needsRefresh);
        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        savedInstanceState.putString("StatusText", statusText);
    } // end onSaveInstanceState(Bundle)

    /**
     * Binds to the audio service and registers the broadcast receivers.
     */
    @Override
    public void onStart() {
        super.onStart();

        streamType = PodcastPreferences.getPlayerType(this);
        // bindRequested prevents a second bindService while the first is still pending.
        if (!serviceBound && !bindRequested) {
            bindRequested = true;
            Intent serviceIntent = new Intent("com.belnorex.bible.king.james.audio.action.START", null, this, AudioService.class);
            serviceIntent.putExtra("com.belnorex.bible.king.james.extra.PLAYER_TYPE", 0);
            bindService(serviceIntent, serviceConnection, Context.BIND_AUTO_CREATE);
        } // end if()
        if (!cacheBound) {
            bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }

        // Receiver for communications from the audio service.
        if (audioServiceReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.belnorex.bible.king.james.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.belnorex.bible.king.james.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.belnorex.bible.king.james.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.belnorex.bible.king.james.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.belnorex.bible.king.james.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                broadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
            } // end if()
        } // end if()

        // Receiver for messages from the ringtone setter.
        if (ringtoneReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.belnorex.bible.king.james.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.belnorex.bible.king.james.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, intentFilter);
            } // end if()
        } // end if()

        // Receiver for messages from the playlist manager
        if (playlistReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.belnorex.bible.king.james.Audio177992.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.belnorex.bible.king.james.Audio177992.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.belnorex.bible.king.james.Audio177992.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.belnorex.bible.king.james.Audio177992.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.belnorex.bible.king.james.Audio177992.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, intentFilter);
            } // end if()
        } // end if()

        // Update the user interface to reflect the state of the audio service
        refreshPlaybackState();
    } // end onStart()

    /**
     * Saves the playlist, unbinds from the audio service and unregisters the receivers.
     */
    @Override
    public void onStop() {
        super.onStop();

        // The playlist is saved on stop unless a save is already running.
        if (playlistExpandable && !Audio177992_PlaylistManager.isSaving(this)) {
            savePlaylistFile();
        } // end if()

        // Make sure the background cache sync task is canceled
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        if (serviceBound || bindRequested) {
            unbindService(serviceConnection);
            serviceBound = false;
            bindRequested = false;
        } // end if()
        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
        }

        if (audioServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        } // end if()
        if (ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        } // end if()
        if (playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        } // end if()

        // The cached views are cleared so the next start looks them up again, which also ends the
        // progress loop.
        trackTitleView = null;
        seekBar = null;
        // stopRefreshSpinner also clears any deferred spinner start.
        stopRefreshSpinner();
        // onServiceConnected starts the blink again after the next bind if still paused.
        stopBlinking();
    } // end onStop()

    @Override
    protected void onUserLeaveHint() {
    } // end onUserLeaveHint()

    /**
     * Receives broadcasts from the SetRingtoneService.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!"com.belnorex.bible.king.james.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.belnorex.bible.king.james.SetRingtoneService.ERROR".equals(action);
            }
        } // end onReceive(Context, Intent)
    } // end SetRingtoneReceiver

    /**
     * Receives broadcasts from the playlist manager.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.belnorex.bible.king.james.Audio177992.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Hand the new playlist to the service if it has none or the same list
                boolean updateService = true;
                // updateService must be worked out before playlist is replaced below, because it
                // compares the service's list with the old local playlist. It stays true when the
                // service has no list at all. A service busy with a different list is left alone.
                if ((audioService == null)
                        || ((audioService.getPlaylist() != null) && !audioService.getPlaylist().isSamePlaylist(playlist))) {
                    updateService = false;
                }
                // Both modes are read before playlist is replaced, because currentRepeatMode and
                // currentShuffleMode fall back to the playlist's own modes. The modes saved by the
                // user are then reapplied to the loaded list.
                Playlist.RepeatMode repeatMode = currentRepeatMode();
                Playlist.ShuffleMode shuffleMode = currentShuffleMode();
                // The manager passes the loaded list through a static slot rather than in the
                // broadcast. A null there means nothing was loaded, and the activity keeps its old
                // list.
                Playlist temp = Audio177992_PlaylistManager.getCurrentPlaylist();
                if (temp != null) {
                    playlist = temp;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    setupList();
                    updateModeIcons();
                    // The freshly loaded list is written back at once, which makes the saved
                    // file's age restart from this load.
                    savePlaylistFile();

                    if (updateService) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    } // end if()

                    refreshPlaybackState();

                    // Blink the current time while paused
                    if ((audioService != null) && isPlayingThisList()
                            && (audioService.getState() == AudioService.PlaybackState.Paused)) {
                        startBlinking();
                    }
                } // end if()
                return;
            }
            // No usable saved list, for example one older than the maximum age, so the list is
            // rebuilt from the resource arrays instead.
            if ("com.belnorex.bible.king.james.Audio177992.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                expandPlaylist();
                return;
            }
            // This mirrors PLAYLIST_LOADED except that nothing is saved here, since expandPlaylist
            // asks the manager to save after expanding. The spinner is stopped even when no list
            // came back.
            if ("com.belnorex.bible.king.james.Audio177992.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean updateService = true;
                if ((audioService == null)
                        || ((audioService.getPlaylist() != null) && !audioService.getPlaylist().isSamePlaylist(playlist))) {
                    updateService = false;
                }
                Playlist.RepeatMode repeatMode = currentRepeatMode();
                Playlist.ShuffleMode shuffleMode = currentShuffleMode();
                Playlist temp = Audio177992_PlaylistManager.getCurrentPlaylist();
                if (temp != null) {
                    playlist = temp;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    setupList();
                    updateModeIcons();

                    if (updateService) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    } // end if()
                } // end if()

                stopRefreshSpinner();
                return;
            }
            // The STATUS extra must be the name of a PlaylistStatus constant. Any other non-null
            // text makes valueOf throw. Only ERROR_EXPANDING has an effect, which is to stop the
            // refresh spinner.
            if (!"com.belnorex.bible.king.james.Audio177992.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.belnorex.bible.king.james.Audio177992.PlaylistManager.broadcast.ERROR".equals(action)) {
                String status = intent.getStringExtra("com.belnorex.bible.king.james.PlaylistManager.extra.STATUS");
                if (status != null) {
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
                    switch (playlistStatus) {
                        case ERROR_EXPANDING:
                            stopRefreshSpinner();
                            break;
                        default:
                            break;
                    } // end switch()
                } // end if()
            }
        } // end onReceive(Context, Intent)
    } // end PlaylistManagerReceiver

    /**
     * Receiver for audio cache service broadcasts.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        } // end onReceive(Context, Intent)
    }

    /**
     * Receiver for audio service broadcasts.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // All service broadcasts are ignored while the service plays a different list, so the
            // controls keep showing "no track" for this activity.
            if (!isPlayingThisList()) {
                return;
            }
            if ("com.belnorex.bible.king.james.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("com.belnorex.bible.king.james.extra.STATE");
                intent.getIntExtra("com.belnorex.bible.king.james.extra.PLAYER_TYPE", 0);
                // The STATE extra must name an AudioService.PlaybackState constant. A missing or
                // unknown value makes valueOf throw.
                switch (AudioService.PlaybackState.valueOf(state)) {
                    // Preparing already shows the pause button and resets the time to 0:00, before
                    // any position is known.
                    case Preparing:
                        if (audioService != null) {
                            setTitleText(audioService.getNowPlayingText());
                        }
                        updatePlayPauseVisibility(true);
                        stopBlinking();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;
                    case Stopped:
                        resetProgress();
                        updatePlayPauseVisibility(false);
                        stopBlinking();
                        // Stopping blanks the title, except when it already reads "no track".
                        if ((statusText != null) && !statusText.equals(getString(R.string.no_track))) {
                            setTitleText("");
                        }
                        break;
                    case Playing:
                        // refreshPlaybackState restarts the once-a-second progress loop that
                        // stopped while playback was paused.
                        refreshPlaybackState();
                        updatePlayPauseVisibility(true);
                        stopBlinking();
                        break;
                    case Paused:
                        updatePlayPauseVisibility(false);
                        startBlinking();
                        break;
                    default:
                        break;
                }
                // The rows are redrawn on every state change so the per-track play, pause and stop
                // indicators follow the service.
                RecyclerView.Adapter adapter = trackList.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.belnorex.bible.king.james.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    int newPosition = intent.getIntExtra("com.belnorex.bible.king.james.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(newPosition);
                    setCurrentTime(TimeFormatter.format(newPosition));
                } // end if()
            } else if ("com.belnorex.bible.king.james.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String text = intent.getStringExtra("com.belnorex.bible.king.james.extra.NOW_PLAYING_TEXT");
                // An empty now-playing text shows "no track". While the service is stopped, a
                // non-empty text blanks the title instead, unless the title already reads "no
                // track".
                if ((text == null) || (text.length() == 0)) {
                    text = getString(R.string.no_track);
                } else {
                    if ((audioService != null) && (audioService.getState() == AudioService.PlaybackState.Stopped)) {
                        if ((statusText != null) && !statusText.equals(getString(R.string.no_track))) {
                            text = "";
                        }
                    }
                }
                setTitleText(text);
            } else if (!"com.belnorex.bible.king.james.broadcast.TRACK_CHANGED".equals(action)
                    && "com.belnorex.bible.king.james.broadcast.ERROR".equals(action)) {
                String errorMessage = intent.getStringExtra("com.belnorex.bible.king.james.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTitleText(errorMessage);
                }
            }
        } // end onReceive(Context, Intent)
    } // end AudioServiceReceiver

    /**
     * Task used to synchronize the cache states shown in the list with the cache service data.
     */
    final class CacheSyncTask extends AsyncTask {
        /** The activity. */
        Audio177992 activity;

        /**
         * Checks the cached files and updates the cache states of the playlist's tracks.
         *
         * @param params Parameters
         * @return Returns whether any cache state was changed
         */
        @Override
        protected final Object doInBackground(Object[] params) {
            // This runs off the UI thread and reads the activity's fields directly. The activity
            // field must be set before execute, or the first access throws.
            boolean activityChanged = false;
            AudioService audioService = activity.audioService;
            if ((activity.playlist != null) && (activity.audioCacheService != null)) {
                boolean cacheEnabled = CacheSettings.isCacheEnabled();
                boolean cacheQueueEnabled = CacheSettings.isAutoDownloadEnabled();

                if (audioService != null) {
                    // Only the service's current item gets a live state, and only when the service
                    // plays this list. Otherwise the current item is AudioItem.empty().
                    boolean servicePlaylist = activity.playlist.isSamePlaylist(audioService.getPlaylist());
                    AudioItem servicePlaylistItem = servicePlaylist ? audioService.getCurrentItem() : AudioItem.empty();
                    int playlistCount = activity.playlist.size();
                    for (int i = 0; (i < playlistCount) && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item == null) {
                            continue;
                        }
                        String dataUri = item.uri;

                        // Determine whether this item matches the current service item.
                        boolean sameItem = item.isSameAs(servicePlaylistItem);

                        if (activity.audioCacheService.isAvailable(dataUri)) {
                            // Check whether cached files still exist.
                            CacheItem data = activity.audioCacheService.getItem(dataUri);
                            // A track marked cached loses that mark when caching is off or its
                            // file is gone.
                            if (data.cached) {
                                if (!(cacheEnabled && activity.cacheFileExists(data.fileName))) {
                                    activity.audioCacheService.setItemFlag(dataUri, false);
                                    activityChanged = true;
                                }
                            } else if (data.state == CacheItem.CacheState.DOWNLOADED) {
                                if (cacheEnabled && activity.cacheFileExists(data.fileName)) {
                                    activity.audioCacheService.setItemFlag(dataUri, true);
                                } else {
                                    activity.audioCacheService.setItemStatus(dataUri, CacheItem.CacheState.NONE);
                                }
                                activityChanged = true;
                            }
                            CacheItem.CacheState state = data.state;
                            // With the queue enabled, QUEUED entries are queued again with the
                            // cache service. This covers only downloadable tracks that are not
                            // live streams.
                            if (cacheQueueEnabled && (state == CacheItem.CacheState.QUEUED)) {
                                if (item.isDownloadable() && !item.type.isLiveStream()) {
                                    activity.audioCacheService.download(item.uri);
                                }
                            } else if (((state == CacheItem.CacheState.PLAYING) || (state == CacheItem.CacheState.STREAMING))
                                    && (!servicePlaylist || !sameItem)) {
                                activity.audioCacheService.setItemStatus(dataUri, CacheItem.CacheState.STOPPED);
                                activityChanged = true;
                            }
                        } // end if()
                        if (servicePlaylist && sameItem) {
                            CacheItem.CacheState newState;
                            // The current item becomes STREAMING or PLAYING while playing, and
                            // PAUSED while paused. When the service is stopped, the entry is left
                            // as it is.
                            if (audioService.isPlaying()) {
                                newState = audioService.isStreaming()
                                        ? CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING;
                            } else {
                                if (!audioService.isPaused()) {
                                    continue;
                                }
                                newState = CacheItem.CacheState.PAUSED;
                            }
                            activity.audioCacheService.setItemStatus(dataUri, newState);
                            activityChanged = true;
                        } // end if()
                    } // end for()
                } else {
                    // With no service bound, only the cached flags are reconciled with the files
                    // on disk. No playback states are touched.
                    int playlistCount = activity.playlist.size();
                    for (int i = 0; (i < playlistCount) && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item == null) {
                            continue;
                        }
                        String dataUri = item.uri;

                        if (activity.audioCacheService.isAvailable(dataUri)) {
                            // Check whether cached files still exist.
                            CacheItem data = activity.audioCacheService.getItem(dataUri);
                            if (data.cached) {
                                if (cacheEnabled && activity.cacheFileExists(data.fileName)) {
                                    continue;
                                }
                                activity.audioCacheService.setItemFlag(dataUri, false);
                            } else {
                                if (data.state != CacheItem.CacheState.DOWNLOADED) {
                                    continue;
                                }
                                if (cacheEnabled && activity.cacheFileExists(data.fileName)) {
                                    activity.audioCacheService.setItemFlag(dataUri, true);
                                } else {
                                    activity.audioCacheService.setItemStatus(dataUri, CacheItem.CacheState.NONE);
                                }
                            }
                            activityChanged = true;
                        } // end if
                    } // end for
                } // end else
            } // end if

            // The Boolean result tells onPostExecute whether the list needs redrawing.
            return activityChanged;
        } // end doInBackground(Object[])

        @Override
        protected final void onCancelled() {
        } // end onCancelled()

        /**
         * Refreshes the track list if anything changed.
         *
         * @param activityChanged True if any cache state changed
         */
        @Override
        protected final void onPostExecute(Object activityChanged) {
            Boolean temp = (Boolean) activityChanged;
            // A cancelled run, or one that changed nothing, leaves the list alone.
            if (isCancelled() || !temp || (activity.trackList == null)) {
                return;
            }
            RecyclerView.Adapter adapter = activity.trackList.getAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            } // end if()
        } // end onPostExecute(Object)
    } // end CacheSyncTask

    static final class TrackInfoResultListener
    implements MetadataLoader.ResultListener {
        final Audio177992 outer;
        final AudioItem track;

        TrackInfoResultListener(Audio177992 audio, AudioItem item) {
            outer = audio;
            track = item;
        }

        @Override
        public final void onResult(TrackMetadata2 trackMetadata2) {
            outer.showTrackInfo(track, trackMetadata2);
        }

        @Override
        public final void onError(String html, int errorCode) {
            // Only error codes -3 and -1 keep the stream's uri in lastBadHtml; other errors are
            // ignored.
            if (errorCode != -3) {
                if (errorCode != -1) {
                    return;
                }
            }
            outer.lastBadHtml = track.uri;
        }
    }

    static final class TrackInfoMetadataCallback
    implements MetadataCallback {
        final Audio177992 outer;
        final AudioItem track;

        TrackInfoMetadataCallback(Audio177992 audio, AudioItem audioItem) {
            this.outer = audio;
            this.track = audioItem;
        }

        @Override
        public final void onMetadata(TrackMetadata trackMetadata) {
            // The pending dialog is removed and the request cancelled before the fields are filled.
            // Null metadata leaves artist, album and year empty.
            outer.removeDialog(3);
            Audio177992.cancelTrackInfoRequest(this.outer);
            outer.trackInfoTitle = this.track.title;
            if (trackMetadata != null) {
                outer.trackInfoArtist = trackMetadata.artist;
                outer.trackInfoAlbum = trackMetadata.album;
                outer.trackInfoYear = trackMetadata.year;
            } else {
                outer.trackInfoArtist = "";
                outer.trackInfoAlbum = "";
                outer.trackInfoYear = "";
            }
            outer.trackInfoShoutcast = "";
            outer.trackInfoDescription = this.track.description;
            Audio177992.updateTrackInfoText(this.outer);
            outer.showingTrackInfo = true;
            // Prepared after the text is updated so dialog 2 shows this track.
            Audio177992.prepareTrackInfoDialog(this.outer);
            outer.showDialog(2);
            Analytics.trackEvent("Audio", "Show Track Info", "MediaMetadata");
        }
    }

    static final class ErrorTrackInfoRunnable
    implements Runnable {
        final Audio177992 outer;
        final AudioItem track;

        ErrorTrackInfoRunnable(Audio177992 audio, AudioItem audioItem) {
            outer = audio;
            track = audioItem;
        }

        @Override
        public final void run() {
            outer.removeDialog(3);
            Audio177992.cancelTrackInfoRequest(outer);
            Audio177992.prepareTrackInfoDialog(outer);
            outer.trackInfoTitle = this.track.title;
            outer.trackInfoArtist = "";
            outer.trackInfoAlbum = "";
            outer.trackInfoYear = "";
            outer.trackInfoShoutcast = "";
            outer.trackInfoDescription = this.track.description;
            Audio177992.updateTrackInfoText(outer);
            outer.showingTrackInfo = true;
            outer.showDialog(2);
            Analytics.trackEvent("Audio", "Show Track Info", "Error (AssetFileDescriptor)");
        }
    }

    static final class TrackInfoUnavailableRunnable
    implements Runnable {
        final Audio177992 outer;

        TrackInfoUnavailableRunnable(Audio177992 audio) {
            outer = audio;
        }

        @Override
        public final void run() {
            outer.removeDialog(3);
            // Duration 1 is Toast.LENGTH_LONG; no info dialog follows.
            Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
        }
    }
}
