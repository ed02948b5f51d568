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

public class Audio177964 extends AndromoActivity implements
        View.OnClickListener,
        AudioListAdapter.ItemClickListener,
        AudioListAdapter.ContextMenuListener {

    private static boolean debugEnabled = true;
    /**
     * One helper shared by every instance; here it is used only by checkAccess.
     */
    private static AndromoActivity.ActivityHelper appHelper = new AndromoActivity.ActivityHelper();
    /**
     * Background color of the music controls bar, taken from applyColors when its primary argument
     * is not -1.
     */
    private int headerColor;
    /**
     * Last text passed to setTrackTitle. Several checks compare it with the no_track string to
     * decide whether a new title may overwrite it, and it is saved and restored across recreation.
     */
    private String statusText;
    /**
     * Set from the binder in onServiceConnected and nulled in onDestroy. While it is null, the
     * play, pause and stop buttons do nothing, and prev and next only move the local playlist.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * True between a cache-service connection and onStop or a disconnect; onStart binds only while
     * it is false.
     */
    private boolean cacheBound;
    private AudioCacheService audioCacheService;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private LocalBroadcastManager broadcastManager;
    /**
     * Sync task started on each cache-service connection; onStop cancels it so it does not outlive
     * the visible activity.
     */
    private CacheSyncTask cacheTask;
    /**
     * Content view of the track info dialog, inflated in onCreateDialog(2); onPrepareDialog fills
     * it and onSaveInstanceState reads its scroll offset.
     */
    private View trackInfoView;
    /**
     * Vertical scroll of the info dialog's scroll view; saved while the dialog shows, and reset to
     * 0 for each new result.
     */
    int trackInfoScrollY;
    /**
     * The trackInfo* strings are what the info dialog shows; showTrackInfo fills them and they
     * survive recreation through the saved state.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Track whose info is being looked up; non-null means a lookup is pending. It is saved as a
     * parcelable, so a recreated activity knows that a lookup was under way.
     */
    AudioItem trackInfoItem;
    /**
     * Running info lookup; cancelled when the progress dialog is cancelled or the activity is
     * destroyed.
     */
    TrackInfoTask trackInfoTask;
    /**
     * A uri compared by hasNewBadHtml; restored from the saved state. It is volatile, so a write
     * from any thread is seen by the others.
     */
    volatile String lastBadHtml;
    /**
     * Whether the track arrays can be expanded by the playlist manager. It decides whether onStop
     * saves the playlist and whether onRestart reloads it.
     */
    private boolean playlistExpandable;
    /**
     * Asks for playback from track 0 once both playlist and service are present; cleared as soon
     * as it is acted on.
     */
    private boolean pendingRefresh;
    /**
     * True from onRetainCustomNonConfigurationInstance until the next onPause.
     */
    private boolean retainingInstance;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Refresh menu item; it stays null until onCreateOptionsMenu keeps the item, so the spinner
     * helpers must allow for null.
     */
    private MenuItem refreshItem;
    /**
     * Remembers a spinner request made before the menu existed; onCreateOptionsMenu starts the
     * spinner when it sees this flag.
     */
    private boolean progressWhenReady;
    /**
     * Whether the refresh item stays in the options menu; set when the playlist is expandable.
     */
    private boolean needRefreshAction;
    /**
     * True while the track info dialog should show; the dialog's OK and cancel handlers clear it.
     */
    boolean showingTrackInfo;
    /**
     * The activity's copy of the playlist. When it is the same playlist as the service's,
     * onServiceConnected swaps in the service's object so both share one instance.
     */
    private Playlist playlist;
    /**
     * Only cleared here, when the cache service disconnects.
     */
    private TrackInfoLoader infoHolder;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * Passed to the generic share-label lookup; this class does not reassign it.
     */
    int playingIndex = -1;
    /**
     * Which sound action waits for a permission (1 ringtone, 2 notification, 3 alarm) and for
     * which track; -1 means nothing is pending. Every outcome of the permission flow resets both
     * fields.
     */
    private int pendingRequestCode = -1;
    private int pendingTrackIndex = -1;
    /**
     * Refreshed from PodcastPreferences on every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * A single Toast is reused, so a new message replaces the text on screen instead of queueing
     * behind the old one.
     */
    private Toast toast = null;
    /**
     * Recomputed by applyThemeColors. It tints the play, pause, prev and next icons and the title
     * and time text, and it marks an active shuffle or repeat indicator.
     */
    private int accentColor = 0xDFFFFFFF;  // White with 87% alpha.
    /**
     * Tint for inactive shuffle and repeat indicators; derived from the toolbar theme in
     * applyThemeColors.
     */
    private int secondaryColor = 0xDFFFFFFF;
    /**
     * serviceBound is set only by a real connection; bindRequested is set as soon as bindService
     * is called. Together they stop onStart and playTrack from binding twice while a connection is
     * still pending.
     */
    private boolean serviceBound = false;
    private boolean bindRequested = false;
    private boolean ringtoneEnabled = false;
    private boolean notificationEnabled = false;
    private boolean alarmEnabled = false;
    private boolean shareEnabled = true;
    private boolean shareActionEnabled = true;
    /**
     * Flipped by the blink runnable on each tick so that the label alternates between visible and
     * invisible.
     */
    private boolean titleBlinkOn = false;
    /**
     * Created with the activity, so it posts to the thread that built the activity; showTrackInfo
     * and the lookup error paths use it to reach the UI thread.
     */
    private final Handler handler = new Handler();
    /**
     * Display rotation recorded in onCreate.
     */
    private int displayRotation = -1;
    /**
     * Track index from the launching intent's "AutoPlayTrack" extra, read only on a fresh create.
     * It is played once both the playlist and the service exist, then reset to -1.
     */
    private int autoPlayIndex = -1;
    /**
     * Reconciles the playlist with the service when the audio service connects.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override public final void onServiceConnected(ComponentName className, IBinder service) {
            // The binder carries a reference to the service; the code below checks audioService
            // for null before using it.
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            serviceBound = true;
            // The controls are refreshed from the service first, so the screen shows its state
            // even if no playlist exists yet.
            updatePlaybackControls();
            // Restarts the blinking time label when the service is paused on this screen's
            // playlist.
            if (audioService != null && isPlayingQueue() && audioService.getState() == AudioService.PlaybackState.Paused) {
                blinkWhilePaused();
            }

            if (playlist != null && audioService != null) {
                Playlist serviceList = audioService.getPlaylist();
                if (serviceList != null && serviceList.size() != 0) {
                    // When both lists hold the same playlist, the service's object is adopted, so
                    // activity, adapter and service keep one current index and one order.
                    if (playlist.isSamePlaylist(serviceList)) {
                        // Use the service's copy of the playlist and share it with the adapter.
                        playlist = serviceList;
                        // startIndex and auto-resume are reset on each hand-over of a playlist,
                        // here and in the other places that pass a playlist to the service.
                        audioService.startIndex = 0;
                        audioService.setAutoResume(false);
                        AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
                        if (adapter != null) adapter.setPlaylist(serviceList);
                    }
                } else {
                    // There's no playlist in the AudioService yet, so hand it ours.
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoResume(false);
                }

                // Start a track that was requested before the service was connected.
                if (autoPlayIndex >= 0) {
                    // Playback waits for the connection because playTrack needs audioService. An
                    // explicit auto-play index wins over pendingRefresh, and both requests are
                    // consumed.
                    playTrack(autoPlayIndex);
                    autoPlayIndex = -1;
                    pendingRefresh = false;
                } else if (pendingRefresh) {
                    // With no explicit index, a pending refresh starts from the first track.
                    playTrack(0);
                    pendingRefresh = false;
                }
            }
            // Runs after the playlist may have been swapped, because the mode getters fall back to
            // the playlist and then to the service.
            updateModeIndicators();
        }
        // Only the flag is cleared; audioService keeps its last reference until onDestroy.
        @Override public final void onServiceDisconnected(ComponentName className) {
            serviceBound = false;
        }
    };
    /**
     * On connection, switches the cache service to the common cache file and then asks it to merge
     * in and delete this screen's own file, before the sync runs against the result.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override public final void onServiceConnected(ComponentName className, IBinder service) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheBound = true;
            audioCacheService.setCurrentFile("audio_cache.dat");
            audioCacheService.mergeAndDelete("Audio177964_cache.dat");
            // A new task is created for each connection, since an AsyncTask can execute only once.
            cacheTask = new CacheSyncTask();
            cacheTask.activity = Audio177964.this;
            cacheTask.execute();
        }
        @Override public final void onServiceDisconnected(ComponentName className) {
            cacheBound = false;
            // Dropped together with the cache binding.
            infoHolder = null;
        }
    };
    /**
     * Timer-driven runnable that toggles the current-time label, not the title, each time it runs.
     */
    private BlinkTimer blinkHandler = new BlinkTimer(new Runnable() {
        @Override public final void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(titleBlinkOn ? View.VISIBLE : View.INVISIBLE);
                titleBlinkOn = !titleBlinkOn;
            }
        }
    });
    /**
     * Polls the service position once a second while it plays and reposts itself only while
     * isPlaying is true, so the polling stops by itself on pause or stop.
     */
    private Runnable progressRunnable = new Runnable() {
        @Override public final void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getPosition();
                    // A position of -1 means unknown; the label then shows 0:00, and the value -1
                    // goes straight to setProgress.
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setCurrentTimeText("0:00");
                    }

                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressRunnable, 1000L);
                    }
                }
            }
        }
    };

    /**
     * Expands the refresh item's action view as a spinner. Before the menu exists, it records the
     * request so that onCreateOptionsMenu can start the spinner later.
     */
    private void startRefreshSpinner() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
            progressWhenReady = false;
        } else {
            progressWhenReady = true;
        }
    }

    /**
     * Collapses the spinner if the item exists, and always clears the deferred request so that a
     * later menu build does not restart it.
     */
    private void stopRefreshSpinner() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
        }
        progressWhenReady = false;
    }

    /**
     * Redraws the bottom controls from the service. They are enabled only when the service plays
     * this screen's playlist; otherwise everything resets to 0:00 and "no track".
     */
    private void updatePlaybackControls() {
        // Looked up on each call, because onStop nulls the cached reference.
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isPlayingQueue()) {
                seekBar.setEnabled(true);
                if (audioService.hasTrack()) {
                    seekBar.setMax(audioService.getDuration());
                    // The title is replaced only when none is set or it still shows no_track, so
                    // an error message or a deliberately blank title stays.
                    if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    // Example: a position of 65000 ms formats through TimeFormatter, while -1
                    // shows 0:00 with progress 0; the duration gets the same -1 handling.
                    int position = audioService.getPosition();
                    String positionText;
                    if (position != -1) {
                        seekBar.setProgress(position);
                        positionText = TimeFormatter.format(position);
                    } else {
                        seekBar.setProgress(0);
                        positionText = "0:00";
                    }
                    setCurrentTimeText(positionText);
                    int duration = audioService.getDuration();
                    setTotalTimeText((duration != -1) ? TimeFormatter.format(duration) : "0:00");

                    if (audioService.isPlaying()) {
                        // Starts the one-second polling loop of progressRunnable while the service
                        // plays.
                        seekBar.postDelayed(progressRunnable, 1000L);
                    }
                } else {
                    seekBar.setProgress(0);
                }

                // A new listener is set on each refresh. It seeks only for user drags, and it
                // checks isPlayingQueue again at drag time because the playlist may change after
                // this call.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override public final void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
                        if (fromUser && audioService != null) {
                            if (isPlayingQueue()) { audioService.seekTo(progress); }
                            setCurrentTimeText(TimeFormatter.format(progress));
                        }
                    }
                    @Override public final void onStartTrackingTouch(SeekBar bar) {}
                    @Override public final void onStopTrackingTouch(SeekBar bar) {}
                });

                setPlayPauseVisible(audioService.isPlaying());
            } else {
                // With no matching service queue, the bar is disabled, times and title reset,
                // blinking stops, and the list rows are redrawn against the current state.
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                setPlayPauseVisible(false);
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTrackTitle(getString(R.string.no_track));
                stopTitleBlink();

                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) { adapter.notifyDataSetChanged(); }
            }
        }
    }

    /**
     * Asks the playlist manager to write the playlist to its JSON file. The playlist goes through
     * a static setter before startService, so it must be set first for the manager to find it.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.belnorex.bible.king.james.Audio177964.PlaylistManager.action.SAVE", null, this, Audio177964_PlaylistManager.class);
        intent.putExtra("com.belnorex.bible.king.james.PlaylistManager.extra.FILENAME", "Audio177964_playlist.json");

        // The playlist is handed to the manager directly instead of through the intent.
        Audio177964_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    // Stops the blinking and leaves the current time visible.
    private void stopTitleBlink() {
        // Nothing happens before the time label has been looked up once.
        if (blinkHandler == null || currentTimeView == null) { return; }

        blinkHandler.stop();
        currentTimeView.setVisibility(View.VISIBLE);
    }

    /**
     * Starts the blink timer; it keeps toggling the time label until stopTitleBlink.
     */
    private void blinkWhilePaused() {
        if (blinkHandler != null) {
            blinkHandler.start();
        }
    }

    /**
     * Puts the bar and the time label back to zero, looking up the bar again if onStop cleared it.
     */
    private void resetProgress() {
        if (seekBar == null) { seekBar = (SeekBar) findViewById(R.id.seekbar); }
        if (seekBar != null) { seekBar.setProgress(0); }
        setCurrentTimeText("0:00");
    }

    private void updateModeIndicators() {
        updateShuffleIndicator(getShuffleMode());
        updateRepeatIndicator(getRepeatMode());
    }

    private void setTrackTitle(String text) {     // The text is kept so it can be restored later.
        // The stored text is also what the no_track checks in updatePlaybackControls and the
        // receivers compare against.
        statusText = text;
        if (trackTitleView == null) { trackTitleView = (TextView) findViewById(R.id.track_title); }
        if (trackTitleView != null) { trackTitleView.setText(text); }
    }

    /**
     * Looks the label up once and reuses it; the same lazy pattern serves the total-time label
     * below.
     */
    private void setCurrentTimeText(String text) {
        if (currentTimeView == null) { currentTimeView = (TextView) findViewById(R.id.time_current); }
        if (currentTimeView != null) { currentTimeView.setText(text); }
    }

    private void setTotalTimeText(String text) {
        if (totalTimeView == null) { totalTimeView = (TextView) findViewById(R.id.time_total); }
        if (totalTimeView != null) { totalTimeView.setText(text); }
    }

    /**
     * Takes a finished lookup result and shows it in the info dialog. It first marks the lookup as
     * no longer pending, then posts to the handler so it can be called from any thread.
     */
    void showTrackInfo(final AudioItem item, final TrackMetadata2 info) {
        trackInfoTask = null;
        trackInfoItem = null;

        // Show the track info on the UI thread from a runnable stored in the message queue.
        if (handler != null) {
            handler.post(new Runnable() { @Override public final void run() {
                // The progress dialog has to be removed before the track info dialog is shown.
                removeDialog(3);

                String separator = System.getProperty("line.separator");

                // A null result, or the shared empty value (compared by reference), shows only the
                // item's own title with no server section.
                if (info == null || info == TrackMetadata2.empty()) {
                    trackInfoTitle = item.title;
                    trackInfoShoutcast = "";
                } else {
                    // Collated track info from the shoutcast server.
                    trackInfoTitle = (info.getSongTitle().length() > 0)
                            ? item.title + separator + separator + info.getSongTitle()
                            : item.title;
                    // Any non-zero status counts as online. The server section lists status,
                    // current and unique listeners, peak, maximum and bitrate, one per line.
                    int statusResId = info.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline;
                    trackInfoShoutcast = new StringBuilder()
                            .append(getString(statusResId)).append(separator)
                            .append(getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners)).append(separator)
                            .append(getString(R.string.metadata_peak_listeners, info.peakListeners)).append(separator)
                            .append(getString(R.string.metadata_max_listeners, info.maxListeners)).append(separator)
                            .append(getString(R.string.metadata_bitrate, info.bitrate))
                            .toString();
                }
                // No artist, album, or year metadata for the shoutcast server.
                trackInfoArtist = "";
                trackInfoAlbum = "";
                trackInfoYear = "";

                // The track description line is available in any case.
                trackInfoDescription = item.description;

                // Show the track info dialog now.
                trackInfoScrollY = 0;
                showingTrackInfo = true;
                showDialog(2);

                // The event label depends on whether the item's uri differs from lastBadHtml.
                Analytics.logEvent("Audio", "Show Track Info", hasNewBadHtml(item.uri) ? "Valid 7.html" : "Invalid 7.html");
            }});
        }
    }

    /**
     * Ends the lookup: nothing runs or is pending any more.
     */
    static void clearTrackInfo(Audio177964 activity) {
        activity.trackInfoTask = null;
        activity.trackInfoItem = null;
    }

    static void refreshTrackInfo(Audio177964 activity) {
        // Makes the next info dialog open scrolled to the top.
        activity.trackInfoScrollY = 0;
    }

    /**
     * The info dialog is built afresh for the new info.
     */
    static void prepareTrackInfoDialog(Audio177964 activity) {
        // removeDialog drops the cached dialog, so the next showDialog(2) builds it again through
        // onCreateDialog.
        activity.removeDialog(2);
    }

    /**
     * Applies a shuffle mode to the local playlist and to the service's copy, updates the
     * indicator, saves the choice, and shows an optional toast.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String toastMessage) {
        Playlist shufflePlaylist = null;

        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        if (audioService != null) {
            shufflePlaylist = audioService.getPlaylist();
        }

        if (shufflePlaylist != null) {
            shufflePlaylist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                // When the service holds the same object as playlist, that object was just
                // shuffled above and hasSameOrder is true, so it is not shuffled a second time; a
                // separate copy is shuffled on its own.
                if (playlist == null || !shufflePlaylist.hasSameOrder(playlist)) {
                    shufflePlaylist.shuffle();
                }
            }
        }

        updateShuffleIndicator(shuffleMode);

        // Save the last shuffle mode that the user has explicitly selected.
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }

        // The menu paths pass null, so only the toolbar toggle shows a toast.
        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    /**
     * Shows the shuffle state on its button. SHUFFLE keeps whatever icon is set and tints it with
     * the accent color; SEQUENTIAL resets the icon and tints it with the secondary color.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
        ImageButton indicatorButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (indicatorButton == null) {
            return;
        }

        int shuffleColor;
        switch (shuffleMode) {
            case SEQUENTIAL:
                indicatorButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                shuffleColor = secondaryColor;
                break;
            case SHUFFLE:
                shuffleColor = accentColor;
                break;
            default:
                indicatorButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                indicatorButton.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                return;
        }

        indicatorButton.setColorFilter(shuffleColor, PorterDuff.Mode.SRC_IN);
    }

    /**
     * Picks the repeat icon and tint. ONE_TRACK uses the repeat-one icon, OFF ends in the
     * secondary color, and ONE_TRACK and ALL_TRACKS end in the accent color.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        ImageView indicatorImage = (ImageView) findViewById(R.id.indicator_repeat);
        if (indicatorImage == null) {
            return;
        }

        int repeatColor;
        switch (repeatMode) {
            case OFF:
                indicatorImage.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                repeatColor = secondaryColor;
                break;
            case ONE_TRACK:
                indicatorImage.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                repeatColor = accentColor;
                break;
            case ALL_TRACKS:
                indicatorImage.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                indicatorImage.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                repeatColor = accentColor;
                break;
            default:
                indicatorImage.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                indicatorImage.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                return;
        }

        indicatorImage.setColorFilter(repeatColor, PorterDuff.Mode.SRC_IN);
    }

    /**
     * Sets the mode on the service first and then on the local playlist, so both agree whether or
     * not they share one object, then saves the choice like setShuffleMode does.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastMessage) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }

        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }

        // Update the indicators icon & color.
        updateRepeatIndicator(repeatMode);

        // Save the last repeat mode that the user has explicitly selected.
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }

        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    /**
     * OK and Cancel share one listener that tells them apart by the button code; dismissing by
     * back or touching outside goes to cancelListener instead.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * The pause button shows only when the service plays and its queue is this screen's playlist.
     * Example: the service plays another screen's list, so this screen shows play.
     */
    private void setPlayPauseVisible(boolean playing) {
        boolean isAudioService = playing && isPlayingQueue();

        // If we're playing audio, hide the play button and show the pause button.
        // If we're not playing, then show the play button and hide the pause button.
        if (playButton == null) { playButton = (ImageButton) findViewById(R.id.play); }
        if (playButton != null) { playButton.setVisibility(!isAudioService ? View.VISIBLE : View.GONE); }

        if (pauseButton == null) { pauseButton = (ImageButton) findViewById(R.id.pause); }
        if (pauseButton != null) { pauseButton.setVisibility(isAudioService ? View.VISIBLE : View.GONE); }
    }

    /**
     * True only when the cache service is bound, the name is non-empty, and the file at the
     * service's path exists on disk.
     */
    private boolean hasCachedFile(String fileName) {
        return audioCacheService != null && fileName != null && fileName.length() > 0
                && new File(audioCacheService.getFilePath(fileName)).exists();
    }

    /**
     * True when the uri is non-null and differs from lastBadHtml; with lastBadHtml null, any
     * non-null uri counts.
     */
    private boolean hasNewBadHtml(String uri) {
        return uri != null && !uri.equals(lastBadHtml);
    }

    /**
     * Stores the pending action and then takes one of three paths. With storage permission already
     * granted, the sound is set at once. When the system wants a rationale, a confirm dialog comes
     * first. Otherwise the request goes straight out, and the answer arrives in
     * onRequestPermissionsResult under the same code.
     */
    private void requestWriteStoragePermission(int requestCode, int index) {
        pendingRequestCode = requestCode;
        pendingTrackIndex = index;

        String permission = Manifest.permission.WRITE_EXTERNAL_STORAGE;
        if (android.support.v4.content.ContextCompat.checkSelfPermission(this, permission) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, permission)) {
                showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                        case DialogInterface.BUTTON_POSITIVE:
                            // Uses the stored pendingRequestCode, since the dialog answer arrives
                            // later.
                            ActivityCompat.requestPermissions(
                                    Audio177964.this,
                                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                    pendingRequestCode);
                            break;
                        case DialogInterface.BUTTON_NEGATIVE:
                        default:
                            // Clear the pending request code and the track index.
                            pendingRequestCode = -1;
                            pendingTrackIndex = -1;
                            break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override public final void onCancel(DialogInterface dialog) {
                        // User canceled; clear the pending request code and the track index.
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                });
                return;
            }
            ActivityCompat.requestPermissions(this, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
            return;
        }

        // Request codes 1, 2 and 3 map to ringtone, notification and alarm; any other code does
        // nothing but clear the pending fields.
        switch (requestCode) {
            case 1: setAsSound(index, RingtoneManager.TYPE_RINGTONE); break;
            case 2: setAsSound(index, RingtoneManager.TYPE_NOTIFICATION); break;
            case 3: setAsSound(index, RingtoneManager.TYPE_ALARM); break;
            default: break;
        }
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Hands a newly loaded playlist to the service and keeps the service's current track and
     * player state. It changes nothing when the service's list neither matches the activity's
     * playlist nor is the same playlist as the new one.
     */
    private void setCurrentPlaylistInternal(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepare();
                if (!servicePlaylist.matches(playlist)) {
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    // Carry the current track over to the new copy of the playlist.
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = newPlaylist.indexOf(currentItem);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    // When the track cannot be found (index -1), the new playlist keeps its own
                    // current index.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The new list records the service's playback state so that saved data and the
                // list rows reflect it.
                newPlaylist.playerState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.startIndex = 0;
        }
    }

    /**
     * Ignores null or empty messages; otherwise it reuses the single toast.
     */
    private void showToast(String message) {
        if (message != null && message.length() > 0) {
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
     * Explains the need for the system write-settings permission and, on OK, opens that settings
     * screen for this package. The result returns to onActivityResult as request 50, which moves
     * on to the storage step.
     */
    private void requestWriteSettingsPermission(int requestCode, int index) {
        pendingRequestCode = requestCode; // Set the request code in order to resume
        pendingTrackIndex = index;        // after the permission was granted.

        showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override public final void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.belnorex.bible.king.james"));
                        Audio177964.this.startActivityForResult(intent, 50);
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        // Clear the pending request code and the track index.
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                        break;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override public final void onCancel(DialogInterface dialog) {
                // User canceled; clear the pending request code and the track index.
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        });
    }

    /**
     * Sets the accent and secondary colors and tints every control. Opaque white (0xFFFFFFFF,
     * equal to -1 as an int) means "use the toolbar theme's text color", so onCreate's call with
     * -1 takes that branch. Without a toolbar theme, the accent keeps its previous value.
     */
    private void applyThemeColors(int textColor) {
        if (textColor == 0xFFFFFFFF) {
            int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                int defaultTextColor = ThemeUtils.getTextColor(ThemeUtils.wrapTheme(this, toolbarTheme));
                textColor = accentColor = defaultTextColor;
            }
        } else {
            accentColor = textColor;
        }

        // Tint the drawables and apply a secondary color to the shuffle and repeat icons.
        secondaryColor = accentColor;
        int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            secondaryColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.wrapTheme(this, toolbarTheme), accentColor);
        }

        ImageView imageView = (ImageView) findViewById(R.id.play);
        if (imageView != null) { imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN); }

        imageView = (ImageView) findViewById(R.id.pause);
        if (imageView != null) { imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN); }

        TextView textView = (TextView) findViewById(R.id.track_title);
        if (textView != null) { textView.setTextColor(accentColor); }

        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null) { textView.setTextColor(accentColor); }

        imageView = (ImageView) findViewById(R.id.prev);
        if (imageView != null) { imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN); }

        imageView = (ImageView) findViewById(R.id.next);
        if (imageView != null) { imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN); }

        imageView = (ImageView) findViewById(R.id.indicator_shuffle);
        if (imageView != null) { imageView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN); }

        imageView = (ImageView) findViewById(R.id.indicator_repeat);
        if (imageView != null) { imageView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN); }

        textView = (TextView) findViewById(R.id.time_total);
        if (textView != null) { textView.setTextColor(accentColor); }
    }

    /**
     * Checks, in order: external storage mounted, a playlist present, a valid item, not a live
     * stream, and a phone for ringtones. Only then does it start SetRingtoneService with the item,
     * the playlist folder and the sound type. Each failed check shows a long toast instead.
     */
    private void setAsSound(int index, int type) {
        if (isExternalStorageMounted()) {
            AudioItem item = null;
            if (playlist != null) {
                if (playlist.isValidIndex(index)) { item = playlist.getItem(index); } else { item = null; }
                if (item != null) {
                    // Return early with a toast if the item is live audio.
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this,
                                getString(R.string.unable_to_set_live_stream, getSoundTypeName(type)),
                                Toast.LENGTH_LONG).show();
                        return;
                    }

                    // Return early with a toast if using a wifi-only device.
                    if (!hasCellularPhone() && type == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this,
                                R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG).show();
                        return;
                    }

                    Intent serviceIntent = new Intent(Audio177964.this, SetRingtoneService.class);
                    serviceIntent.putExtra("com.belnorex.bible.king.james.SetRingtoneService.AUDIO_ITEM", item);
                    serviceIntent.putExtra("com.belnorex.bible.king.james.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    serviceIntent.putExtra("com.belnorex.bible.king.james.SetRingtoneService.RINGTONE_TYPE", type);
                    startService(serviceIntent);
                } else {
                    Toast.makeText(Audio177964.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(Audio177964.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this,
                    getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type)),
                    Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Moves the local cursor first, so the list shows the choice even without a service. Playback
     * starts only when the adapter has an item at that index and the service exists.
     */
    private void playTrack(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }
        AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
        if ((adapter != null ? (AudioItem) adapter.getItem(index) : null) != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            audioService.setAutoResume(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.belnorex.bible.king.james.extra.TRACK_INDEX", index);
            startService(intent);
            // Cleared so that the next setTrackTitle looks the view up again.
            trackTitleView = null;
            // The service is still starting, so the controls are refreshed by onServiceConnected
            // instead of here.
            if (!serviceBound) {
                bindRequested = true;
                bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
                return;
            }
            updatePlaybackControls();
        }
    }

    /**
     * Maps a RingtoneManager type to its display name; any other type throws
     * IllegalArgumentException. The callers pass only the three types listed.
     */
    private String getSoundTypeName(int type) {
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                return getString(R.string.ringtone);
            case RingtoneManager.TYPE_NOTIFICATION:
                return getString(R.string.notification_sound);
            case RingtoneManager.TYPE_ALARM:
                return getString(R.string.alarm_sound);
            default: break;
        }
        throw new IllegalArgumentException("Invalid type: " + type);
    }

    private static String getAnalyticsEvent() {
        // Always yields "audio_event".
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Asks the playlist manager to rebuild the playlist from the track resource arrays. A playlist
     * shell built from the expander, with this screen's id and current modes, goes through the
     * static setter. The manager also saves after expanding, and the result comes back as
     * PLAYLIST_EXPANDED or ERROR, either of which stops the spinner.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.belnorex.bible.king.james.Audio177964.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio177964_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.id = "Audio177964/playlist_97";
        expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.ownerClass = getClass().getName();
        Audio177964_PlaylistManager.setCurrentPlaylist(expander.build());

        intent.putExtra("com.belnorex.bible.king.james.PlaylistManager.extra.FILES_RES_ID", R.array.Audio177964_track_files);
        intent.putExtra("com.belnorex.bible.king.james.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio177964_track_titles);
        intent.putExtra("com.belnorex.bible.king.james.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio177964_track_descriptions);
        intent.putExtra("com.belnorex.bible.king.james.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio177964_track_types);
        intent.putExtra("com.belnorex.bible.king.james.PlaylistManager.extra.FILENAME", "Audio177964_playlist.json");
        intent.putExtra("com.belnorex.bible.king.james.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);

        // Set the menu to show an animated spinning refresh.
        startRefreshSpinner();
    }

    /**
     * Creates the adapter on the first call (this activity serves as the row-click and
     * context-menu listener) and only swaps in the playlist after that. Then it restores the
     * scroll position and may start pending playback.
     */
    private void refreshPlaylistView() {
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(
                new AudioListAdapter(this, this, this, playlist, R.layout.audio_list_row_audio177964));
        } else {
            AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
            if (adapter != null) { adapter.setPlaylist(playlist); }
        }
        restoreListPosition();

        // Pending playback needs both the playlist and the service; otherwise the requests stay
        // for onServiceConnected.
        if (playlist == null || audioService == null) {
            return;
        }

        // If a specific item was requested, start playing from that item.
        boolean playlistsAreTheSame;
        if (autoPlayIndex >= 0) {
            playlistsAreTheSame = playlist.isSamePlaylist(audioService.getPlaylist());
            // Playback starts only when the service is stopped, or paused on a different playlist.
            // Example: the service is playing, so nothing starts, yet autoPlayIndex is still
            // cleared.
            if (audioService.isStopped() || (audioService.isPaused() && !playlistsAreTheSame)) {
                playTrack(autoPlayIndex);
            }
            autoPlayIndex = -1;
        } else if (pendingRefresh) {
            playlistsAreTheSame = playlist.isSamePlaylist(audioService.getPlaylist());
            if (audioService.isStopped() || (audioService.isPaused() && !playlistsAreTheSame)) {
                playTrack(0);
            }
        } else {
            // If there's no pending action, then just return.
            return;
        }

        // Reached only by the two pending branches, so pendingRefresh is consumed even when the
        // service was busy.
        pendingRefresh = false;
    }

    /**
     * One named preferences file for shuffle and repeat modes. The list position uses the
     * activity's own preferences instead.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.belnorex.bible.king.james.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * The loader substitutes OFF when nothing is saved, so the playlist and service fallbacks
     * apply only when no preferences object comes back.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode = loadSavedRepeatMode();
        if (repeatMode == null) {
            // There was no saved preference. Use the default instead.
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

    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = loadSavedShuffleMode();
        if (shuffleMode == null) {
            // There was no saved preference. Use the default instead.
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
     * valueOf throws IllegalArgumentException if the stored string is not a RepeatMode constant
     * name.
     */
    private Playlist.RepeatMode loadSavedRepeatMode() {
        SharedPreferences prefs = getPrefs();
        Playlist.RepeatMode repeatMode;
        if (prefs != null) {
            // Note: Default repeat mode is OFF (no repeat).
            repeatMode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        } else {
            repeatMode = null;
        }
        return repeatMode;
    }

    /**
     * Same pattern as the repeat loader: SEQUENTIAL when unset, and valueOf throws for an unknown
     * name.
     */
    private Playlist.ShuffleMode loadSavedShuffleMode() {
        SharedPreferences prefs = getPrefs();
        Playlist.ShuffleMode shuffleMode;
        if (prefs != null) {
            // Note: Default shuffle mode is SEQUENTIAL (no shuffle).
            shuffleMode = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        } else {
            shuffleMode = null;
        }
        return shuffleMode;
    }

    /**
     * Scrolls to the saved first row, or row 0 when nothing was saved.
     */
    private void restoreListPosition() {
        SharedPreferences state = getPreferences(Context.MODE_PRIVATE);
        if (state != null) {
            int restoreIndex = state.getInt("listIndex", 0);
            if (layoutManager != null) { layoutManager.scrollToPosition(restoreIndex); }
        }
    }

    /**
     * Stores the first fully visible row, using 0 when no row is fully visible (-1), along with
     * the playlist's player state and current index.
     */
    private void saveListPosition() {
        if (layoutManager != null) {
            int firstVisible = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstVisible == -1) {
                firstVisible = 0;
            }

            SharedPreferences state = getPreferences(Context.MODE_PRIVATE);
            if (state != null) {
                SharedPreferences.Editor editor = state.edit();
                if (editor != null) {
                    editor.putInt("listIndex", firstVisible);

                    if (playlist != null) {
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }

                    editor.commit();
                }
            }
        }
    }

    /**
     * The central test: true only when the service is bound and holds the same playlist as this
     * screen. Most controls and receivers act only when it holds.
     */
    private boolean isPlayingQueue() {
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * Before Android 6.0 (API 23) no separate write-settings grant exists, so the answer is true.
     */
    private boolean canWriteSettings() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite(this) : true;
    }

    private boolean hasCellularPhone() {
        TelephonyManager telManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        // A missing TelephonyManager counts as having a phone; only an explicit PHONE_TYPE_NONE
        // means no phone.
        return telManager == null || telManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * A primary of -1 leaves the controls background alone; the secondary color always goes
     * through applyThemeColors.
     */
    @Override protected final void applyColors(int primary, int secondary) {
        if (primary != -1) {
            headerColor = primary;
            LinearLayout controlsLayout = (LinearLayout) findViewById(R.id.music_controls);
            if (controlsLayout != null) { controlsLayout.setBackgroundColor(headerColor); }
        }

        applyThemeColors(secondary);
    }

    /**
     * Builds a track's context menu. The group id carries the action and the item id carries the
     * track index, and onContextItemSelected decodes both.
     */
    @Override public final void onCreateItemContextMenu(ContextMenu menu, int index) {
        if (playlist != null && playlist.isValidIndex(index)) {
            AudioItem item = playlist.getItem(index);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                // Group 6 (track info) is offered only when the row has an item.
                menu.add(6, index, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // The sound options appear only when enabled; the ringtone option also needs a phone.
            if (ringtoneEnabled && hasCellularPhone()) {
                menu.add(1, index, 0, R.string.audio_context_menu_ringtone);
            }

            if (notificationEnabled) {
                menu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
            }

            if (alarmEnabled) {
                menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
            }

            if (shareEnabled) {
                menu.add(4, index, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override public final String[] getActivityClasses() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override protected final String getActivityType() {
        return "Audio";
    }

    /**
     * Negative indexes are ignored.
     */
    @Override public final void onItemClick(int index) {
        if (index < 0) {
            return;
        }

        playTrack(index);

        getAnalyticsEvent();
        getString(R.string.Audio177964_activity_title);
        Analytics.trackEvent("Audio", "Play", "Audio177964");
    }

    @Override protected final String getActivityTitle() {
        return getString(R.string.Audio177964_activity_title);
    }

    @Override protected final boolean checkAccess() {
        return appHelper.isEnabled(this, "none");
    }

    @Override protected final void setContentLayout() {
        setContentView(R.layout.audio_main);
    }

    @Override public final void refreshAds() {
        super.refreshAds();
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Request 50 is the return from the write-settings screen. When writing is now allowed and a
     * track is pending, the flow continues with the storage permission; otherwise the pending
     * request is dropped.
     */
    @Override public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 50) {
            // Returning from the WRITE_SETTINGS screen: continue if it was granted, otherwise stop.
            if (canWriteSettings()) {
                if (pendingRequestCode != -1 && pendingTrackIndex != -1) {
                    requestWriteStoragePermission(pendingRequestCode, pendingTrackIndex);
                }
            } else {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Handles the control bar buttons by view id; a null view is ignored.
     */
    @Override public void onClick(View view) {
        if (view != null) {
            int resId = view.getId();
            if (resId == R.id.play) {
                if (audioService != null) {
                    // The play button always hands this screen's playlist to the service and plays
                    // its current index, or 0 with no playlist.
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;

                    Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    int trackPos = (playlist != null) ? playlist.getCurrentIndex() : 0;
                    playIntent.putExtra("com.belnorex.bible.king.james.extra.TRACK_INDEX", trackPos);
                    playIntent.putExtra("com.belnorex.bible.king.james.extra.PLAYER_TYPE", 0);
                    startService(playIntent);

                    getAnalyticsEvent();
                    getString(R.string.Audio177964_activity_title);
                    Analytics.trackEvent("Audio", "Play", "Audio177964");
                }
            } else if (resId == R.id.pause) {
                if (audioService != null) {
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
            } else if (resId == R.id.stop) {
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
            } else if (resId == R.id.prev) {
                // With this screen's queue in the service, prev and next go to the service;
                // otherwise only the local cursor moves and the rows are redrawn.
                if (isPlayingQueue()) {
                    startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
                } else if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) { adapter.notifyDataSetChanged(); }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (resId == R.id.next) {
                if (isPlayingQueue()) {
                    startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
                } else if (playlist != null) {
                    playlist.next(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) { adapter.notifyDataSetChanged(); }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (resId == R.id.indicator_shuffle) {
                // The toggle flips between SEQUENTIAL and SHUFFLE, and each direction shows its
                // own toast.
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (resId == R.id.indicator_repeat) {
                // Each press cycles the repeat mode OFF to ONE_TRACK to ALL_TRACKS and back to
                // OFF.
                Playlist.RepeatMode repeatMode = getRepeatMode();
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

    /**
     * Decodes a context-menu choice by group id. Groups 1 to 3 set sounds, 4 shares, 6 shows info,
     * and 11 to 19 cover download, cache and playback actions. Unknown groups, and an item id of
     * -1, go to the superclass.
     */
    @Override public boolean onContextItemSelected(MenuItem item) {
        // For context menu items, the groupId selects the action and the itemId is the track index.
        final int index = item.getItemId();
        if (index == -1) {
            return super.onContextItemSelected(item);
        }

        int groupId = item.getGroupId();
        if (groupId == 6) {
            if (playlist != null) {
                AudioItem audioItem = playlist.getItem(index);
                if (audioItem != null) {
                    trackInfoItem = audioItem;
                    // Opens the progress dialog; its onPrepareDialog(3) starts the lookup for
                    // trackInfoItem.
                    showDialog(3);
                }
            }
            return true;
        }

        boolean trackPlayEvent = false;
        switch (groupId) {
            // Each sound action runs only when enabled. Without write-settings access, that
            // permission comes first, followed by the storage permission step.
            case 1:
                if (ringtoneEnabled) {
                    if (canWriteSettings()) {
                        requestWriteStoragePermission(1, index);
                    } else {
                        requestWriteSettingsPermission(1, index);
                    }
                }
                break;
            case 2:
                if (notificationEnabled) {
                    if (canWriteSettings()) {
                        requestWriteStoragePermission(2, index);
                    } else {
                        requestWriteSettingsPermission(2, index);
                    }
                }
                break;
            case 3:
                if (alarmEnabled) {
                    if (canWriteSettings()) {
                        requestWriteStoragePermission(3, index);
                    } else {
                        requestWriteSettingsPermission(3, index);
                    }
                }
                break;
            case 4:
                // Shares a plain-text line for the chosen track through the system chooser of
                // ACTION_SEND handlers.
                if (shareEnabled) {
                    Intent intent = null;
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null) {
                            String nowPlaying = getNowPlayingText(audioItem);

                            // Provide a generic label if there is no now-playing text.
                            if (nowPlaying.length() == 0) {
                                nowPlaying = getString(R.string.listening_to, AdGate.getTitle(this, playingIndex));
                            }

                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }

                    if (intent != null) { startActivity(intent); }
                }
                break;
            case 11:
                // Download the file and play it when done.
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                        // Separate IdGenerator request codes keep the two PendingIntents from
                        // being treated as one.
                        int autoplayId = IdGenerator.next();
                        Playlist currentPlaylist = playlist;
                        String title = audioItem.title;
                        Intent playIntent = new Intent("com.belnorex.bible.king.james.audio.action.PLAY", null, this, AudioService.class);
                        playIntent.putExtra("com.belnorex.bible.king.james.extra.TRACK_INDEX", index);
                        playIntent.putExtra("com.belnorex.bible.king.james.extra.PLAYER_TYPE", 0);
                        if (currentPlaylist != null) {
                            playIntent.putExtra("com.belnorex.bible.king.james.extra.PLAYLIST_ID", currentPlaylist.id);
                        }
                        playIntent.putExtra("com.belnorex.bible.king.james.extra.PLAYLIST_MANAGER_PREFIX", Audio177964_PlaylistManager.getActionPrefix());
                        if (title != null && !title.isEmpty()) {
                            playIntent.putExtra("com.belnorex.bible.king.james.extra.TITLE", title);
                        }

                        Intent loadPlaylistIntent = Audio177964_PlaylistManager.createLoadIntent(this, "Audio177964_playlist.json");
                        playIntent.putExtra("com.belnorex.bible.king.james.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, IdGenerator.next(), loadPlaylistIntent, 0));
                        PendingIntent autoplayIntent = PendingIntent.getService(this, autoplayId, playIntent, 0);

                        if (autoplayIntent != null) {
                            // Goes through the bound cache service when available; otherwise a
                            // DOWNLOAD intent carries the same request.
                            if (audioCacheService != null) {
                                audioCacheService.startDownload(audioItem.uri, false, true, autoplayIntent);
                            } else {
                                Intent serviceIntent = new Intent("com.belnorex.bible.king.james.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                serviceIntent.putExtra("com.belnorex.bible.king.james.extra.FROM_URI", audioItem.uri);
                                serviceIntent.putExtra("com.belnorex.bible.king.james.extra.AUTOPLAY", true);
                                serviceIntent.putExtra("com.belnorex.bible.king.james.extra.AUTOPLAY_INTENT", autoplayIntent);
                                startService(serviceIntent);
                            }
                            trackPlayEvent = true;
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            case 12:
                // Download the file without playing it.
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                        if (audioCacheService == null) {
                            Intent serviceIntent = new Intent("com.belnorex.bible.king.james.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            serviceIntent.putExtra("com.belnorex.bible.king.james.extra.FROM_URI", audioItem.uri);
                            serviceIntent.putExtra("com.belnorex.bible.king.james.extra.AUTOPLAY", false);
                            startService(serviceIntent);
                        } else {
                            audioCacheService.download(audioItem.uri);
                        }
                    }
                }
                break;
            case 13:
                // Cancelling needs the bound cache service; unbound, nothing happens.
                if (playlist != null && audioCacheService != null) {
                    AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null) { audioCacheService.cancelDownload(audioItem.uri); }
                }
                break;
            case 14:
            case 15:
                // Groups 14 and 15 both play the track and count as a play event.
                playTrack(index);
                trackPlayEvent = true;
                break;
            case 16:
                // Pause and stop act only on the track the service is playing from this screen's
                // playlist.
                if (audioService != null && playlist != null
                        && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                    audioService.startIndex = 0;
                    audioService.setAutoResume(false);
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
                break;
            case 17:
                if (audioService != null && playlist != null
                        && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                    audioService.startIndex = 0;
                    audioService.setAutoResume(false);
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                break;
            case 18:
                // For the playing track, this seeks to 0 and resets its cached size. For any other
                // track only the cached size is reset, and that needs the cache service. The rows
                // redraw only after a change.
                if (audioService != null && playlist != null) {
                    boolean changed = false;
                    if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                        audioService.startIndex = 0;
                        audioService.setAutoResume(false);
                        audioService.seekTo(0);
                        if (audioCacheService != null) {
                            audioCacheService.setItemSize(playlist.getUri(index), 0);
                        }
                        changed = true;
                    } else if (audioCacheService != null) {
                        audioCacheService.setItemSize(playlist.getUri(index), 0);
                        changed = true;
                    }

                    if (changed) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) { adapter.notifyDataSetChanged(); }
                    }
                }
                break;
            case 19:
                // Deletes the cached copy, through the bound service or a DELETE intent.
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null) {
                        if (audioCacheService == null) {
                            Intent serviceIntent = new Intent("com.belnorex.bible.king.james.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            serviceIntent.putExtra("com.belnorex.bible.king.james.extra.FROM_URI", audioItem.uri);
                            startService(serviceIntent);
                        } else {
                            audioCacheService.deleteItem(audioItem.uri);
                        }
                    }
                }
                break;
            default:
                return super.onContextItemSelected(item);
        }

        // Only groups 11, 14 and 15 log a play event.
        if (trackPlayEvent) {
            getAnalyticsEvent();
            getString(R.string.Audio177964_activity_title);
            Analytics.trackEvent("Audio", "Play", "Audio177964");
        }
        return true;
    }

    /**
     * Builds the share line "title (artist, album, year)", keeping only the non-empty parts.
     * Example: title "T", artist "A", year "Y" give "T (A, Y)". A remote item also gets a space
     * and its uri; an item without a title uses its uri alone. The result goes into the
     * listening_to string.
     */
    private String getNowPlayingText(AudioItem audioItem) {
        String resultText = "";

        if (audioItem != null) {
            String title = audioItem.title;
            if (title != null && title.length() > 0) {
                String artist = audioItem.artist;
                String album = audioItem.album;
                String year = audioItem.year;

                // Only put the parens if we have relevant metadata.
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                if (hasArtist || hasAlbum || hasYear) {
                    String text = title + " (";

                    if (hasArtist) {
                        text += artist;
                        text += hasAlbum ? ", " + album : "";
                        text += hasYear ? ", " + year : "";
                    } else if (hasAlbum) {
                        text += album;
                        text += hasYear ? ", " + year : "";
                    } else if (hasYear) {
                        text += year;
                    }

                    // Add the closing paren.
                    title = text + ")";
                }

                // Append the uri if the item shows it.
                resultText = audioItem.isRemote() ? (title.length() > 0 ? title + " " : title) + audioItem.uri : title;
            } else {
                String uri = audioItem.uri;
                if (uri != null && uri.length() > 0) {
                    resultText = audioItem.uri;
                }
            }
        }

        // Prepend the "Listening to" text.
        return getString(R.string.listening_to, resultText);
    }

    /**
     * Asks the playlist manager to load the saved playlist file no older than the given age;
     * onCreate and onRestart are the callers.
     */
    private void loadPlaylist(long maxAgeMilliseconds) {
        // The Playlist Manager service loads the playlist and answers with a PLAYLIST_LOADED or
        // PLAYLIST_NOT_LOADED broadcast.
        Intent intent = new Intent("com.belnorex.bible.king.james.Audio177964.PlaylistManager.action.LOAD", null, this, Audio177964_PlaylistManager.class);
        intent.putExtra("com.belnorex.bible.king.james.PlaylistManager.extra.FILENAME", "Audio177964_playlist.json");
        intent.putExtra("com.belnorex.bible.king.james.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMilliseconds); // max allowed time (in millisecs) since last save
        startService(intent);
    }

    /**
     * Builds the screen in order: controls, listeners, list, restored state, auto-play extra, and
     * then the playlist. If the manager is busy, the screen only waits for its broadcast.
     */
    @Override public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        broadcastManager = LocalBroadcastManager.getInstance(this);
        setActivityTitle(R.string.Audio177964_activity_title);
        // Initialize the music controls and set listeners.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(View.NO_ID);
            View controlsView = stub.inflate();
            if (controlsView == null) { stub.setVisibility(View.GONE); }
        }
        if (playButton  == null) { playButton  = (ImageButton) findViewById(R.id.play ); } if (playButton  != null) { playButton .setOnClickListener(this); }
        if (pauseButton == null) { pauseButton = (ImageButton) findViewById(R.id.pause); } if (pauseButton != null) { pauseButton.setOnClickListener(this); }

        ImageButton imageButton = (ImageButton) findViewById(R.id.prev); if (imageButton != null) { imageButton.setOnClickListener(this); }
                    imageButton = (ImageButton) findViewById(R.id.next); if (imageButton != null) { imageButton.setOnClickListener(this); }

        imageButton = (ImageButton) findViewById(R.id.indicator_shuffle); if (imageButton != null) { imageButton.setOnClickListener(this); }
        imageButton = (ImageButton) findViewById(R.id.indicator_repeat ); if (imageButton != null) { imageButton.setOnClickListener(this); }

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        boolean trackInfoPending;
        // Restores the info dialog state, title text, spinner request and menu flags saved by
        // onSaveInstanceState.
        if (savedInstanceState != null) {
            trackInfoPending = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = trackInfoPending;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            trackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            // A saved lookup item means a lookup was under way, so the screen treats one as
            // pending even if the dialog itself was not showing.
            if (trackInfoItem != null) { trackInfoPending = true; }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) { setTrackTitle(statusText); }
            progressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            trackInfoPending = false;
        }

        Intent intent = getIntent();
        // The auto-play extra is read only on a fresh start, so recreation does not replay it.
        if (intent != null && savedInstanceState == null) {
            autoPlayIndex = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        pendingRefresh = false;

        // A manager that is already loading or expanding will broadcast its result, so the screen
        // starts nothing new.
        if (!Audio177964_PlaylistManager.isLoadingOrExpanding(this)) {
            // Check to see if the files can be expanded.
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio177964_track_types, R.array.Audio177964_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // Load the saved playlist; the playlist manager broadcasts PLAYLIST_NOT_LOADED
                // if there is no saved file that is recent enough. While track info is being
                // shown, any saved file is accepted.
                long maxAgeMillisecs = 24 * 60 * 60 * 1000;
                if (showingTrackInfo || trackInfoPending) { maxAgeMillisecs = 0L; }
                loadPlaylist(maxAgeMillisecs);
            } else {
                // Immediately create the playlist in its expanded form.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.id = "Audio177964/playlist_97";
                Playlist.PlaylistExpander resourceExpander = expander.addTracks(this,
                        R.array.Audio177964_track_files, R.array.Audio177964_track_titles,
                        R.array.Audio177964_track_descriptions, R.array.Audio177964_track_types);
                resourceExpander.expandMode = Playlist.ExpandMode.AUTOMATIC;
                resourceExpander.shuffleMode = getShuffleMode();
                resourceExpander.repeatMode = getRepeatMode();
                resourceExpander.ownerClass = getClass().getName();

                playlist = resourceExpander.build();
                // Now refresh the playlist view.
                refreshPlaylistView();
            }
        } else {
            // On a fresh start the flags are computed here; on recreation the restored values
            // stand.
            if (savedInstanceState == null) {
                playlistExpandable = needRefreshAction =
                        Playlist.isExpandable(this, R.array.Audio177964_track_types, R.array.Audio177964_track_files);
            }
            // Shows the spinner if an expand is in progress; the PLAYLIST_EXPANDED broadcast stops
            // it.
            if (Audio177964_PlaylistManager.isExpanding(this)) {
                // Set the menu to show an animated spinning refresh.
                startRefreshSpinner();
            }
        }

        // Hardware volume keys control the music stream on this screen.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        // -1 equals 0xFFFFFFFF, so the colors come from the toolbar theme.
        applyThemeColors(-1);
    }

    /**
     * Dialog 2 is the track info dialog and dialog 3 is the lookup progress dialog; other ids go
     * to the superclass.
     */
    @Override protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case 2:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override public final void onClick(DialogInterface dialog, int which) {
                                // Both ways of closing the info dialog clear the flag, so it is
                                // not shown again after recreation.
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override public final void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        }).create();
                break;
            case 3: {
                final ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling the progress dialog stops a running lookup and drops the dialog; with
                // no task running, nothing is cleared.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override public final void onCancel(DialogInterface dialog) {
                        // Cancel the track info task if it's still running.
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
            default:
                dialog = super.onCreateDialog(id);
                break;
        }

        return dialog;
    }

    @Override public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        // The share item always shows as an action with its icon; when disabled it is removed from
        // the menu.
        if (shareActionEnabled) {
            MenuItem shareMenuItem = menu.findItem(R.id.share);
            if (shareMenuItem != null) {
                // Set the share menu item to always show as an action.
                shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                if (shareMenuItem != null) {
                    shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        // The refresh item stays only when refresh is needed; a spinner requested before this
        // point starts now.
        if (needRefreshAction) {
            refreshItem = menu.findItem(R.id.refresh);
            if (progressWhenReady) { startRefreshSpinner(); }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.createOptionsMenu(inflater, menu);
    }

    /**
     * Cancels any running lookup and drops the service reference before the activity goes away.
     */
    @Override public void onDestroy() {
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        trackInfoItem = null;

        audioService = null;
        super.onDestroy();
    }

    /**
     * Handles the options menu. The repeat items need a playlist. The shuffle items return false
     * after changing the mode, so the superclass also sees them.
     */
    @Override public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled;

        switch (item.getItemId()) {
        case R.id.goto_current_track:
            Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
            handled = true;
            break;
        case R.id.refresh:
            // Saves the scroll position before rebuilding, so the new list can return to it.
            saveListPosition();
            expandPlaylist();
            getAnalyticsEvent();
            getString(R.string.Audio177964_activity_title);
            Analytics.trackEvent("Audio", "Refresh", "Audio177964");
            Analytics.logEvent("Audio", "Refresh", null);
            handled = true;
            break;
        case R.id.repeat_mode_all:
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                handled = true;
                break;
            }
            handled = false;
            break;
        case R.id.repeat_mode_off:
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.OFF, null);
                handled = true;
                break;
            }
            handled = false;
            break;
        case R.id.repeat_mode_single:
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                handled = true;
                break;
            }
            handled = false;
            break;
        case R.id.share: {
            String nowPlaying = "";
            // Prefers the service's now-playing text (unless it is no_track) plus the uri of a
            // remote item; otherwise it uses the playlist's current track. The generic label is
            // the last resort.
            if (audioService != null && audioService.hasTrack()) {
                // Use the current track title marquee text.
                String nowPlayingTitle = audioService.getNowPlayingText();
                if (nowPlayingTitle != null && nowPlayingTitle.length() > 0 && !nowPlayingTitle.equals(getString(R.string.no_track))) {
                    nowPlaying = getString(R.string.listening_to, nowPlayingTitle);
                }

                // Append the uri if the current AudioItem shows it.
                AudioItem audioItem = audioService.getCurrentItem();
                if (audioItem != null && audioItem.isRemote()) {
                    if (nowPlaying.length() > 0) { nowPlaying += " "; }
                    nowPlaying += audioItem.uri;
                }
            } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                nowPlaying = getNowPlayingText(playlist.getCurrentItem());
            }

            // Provide a generic label if there is no now-playing text.
            if (nowPlaying.length() == 0) {
                nowPlaying = getString(R.string.listening_to, AdGate.getTitle(this, playingIndex));
            }

            Intent intent = new Intent(Intent.ACTION_SEND);
            intent.setType("text/plain");
            intent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
            startActivity(intent);
            handled = true;
            break;
        }
        case R.id.shuffle_mode_off:
            setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
            handled = false;
            break;
        case R.id.shuffle_mode_on:
            setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
            handled = false;
            break;
        case R.id.stop:
            if (audioService != null) {
                startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
            }
            handled = true;
            break;
        default:
            handled = false;
            break;
        }

        return handled || super.onOptionsItemSelected(item);
    }

    @Override public void onPause() {
        super.onPause();

        // Save the current list position.
        saveListPosition();
        // Any pending retain is over once the activity pauses.
        retainingInstance = false;
    }

    /**
     * Fills the info dialog (2) or starts a lookup (3) each time one of them is about to show.
     */
    @Override protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case 2:
                // Each of the five sections (title, artist, album, year, server, description)
                // shows only when its text is non-empty; otherwise heading, line and text are
                // hidden. The title falls back to track_has_no_title.
                if (showingTrackInfo && trackInfoView != null) {
                    // Populate the field values.
                    TextView textView = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (textView != null) {
                        textView.setText((trackInfoTitle != null && trackInfoTitle.length() > 0) ? trackInfoTitle : getString(R.string.track_has_no_title));
                    }

                    View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                    View artistLine = trackInfoView.findViewById(R.id.artist_line);
                    TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (artistHeading != null) { artistHeading.setVisibility(View.VISIBLE); }
                        if (artistLine != null) { artistLine.setVisibility(View.VISIBLE); }
                        if (artistText != null) {
                            artistText.setText(trackInfoArtist);
                            artistText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (artistHeading != null) { artistHeading.setVisibility(View.GONE); }
                        if (artistLine != null) { artistLine.setVisibility(View.GONE); }
                        if (artistText != null) { artistText.setVisibility(View.GONE); }
                    }

                    View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                    View albumLine = trackInfoView.findViewById(R.id.album_line);
                    TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (albumHeading != null) { albumHeading.setVisibility(View.VISIBLE); }
                        if (albumLine != null) { albumLine.setVisibility(View.VISIBLE); }
                        if (albumText != null) {
                            albumText.setText(trackInfoAlbum);
                            albumText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (albumHeading != null) { albumHeading.setVisibility(View.GONE); }
                        if (albumLine != null) { albumLine.setVisibility(View.GONE); }
                        if (albumText != null) { albumText.setVisibility(View.GONE); }
                    }

                    View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                    View yearLine = trackInfoView.findViewById(R.id.year_line);
                    TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (yearHeading != null) { yearHeading.setVisibility(View.VISIBLE); }
                        if (yearLine != null) { yearLine.setVisibility(View.VISIBLE); }
                        if (yearText != null) {
                            yearText.setText(trackInfoYear);
                            yearText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (yearHeading != null) { yearHeading.setVisibility(View.GONE); }
                        if (yearLine != null) { yearLine.setVisibility(View.GONE); }
                        if (yearText != null) { yearText.setVisibility(View.GONE); }
                    }

                    View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                    TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (shoutcastHeading != null) { shoutcastHeading.setVisibility(View.VISIBLE); }
                        if (shoutcastLine != null) { shoutcastLine.setVisibility(View.VISIBLE); }
                        if (shoutcastText != null) {
                            shoutcastText.setText(trackInfoShoutcast);
                            shoutcastText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (shoutcastHeading != null) { shoutcastHeading.setVisibility(View.GONE); }
                        if (shoutcastLine != null) { shoutcastLine.setVisibility(View.GONE); }
                        if (shoutcastText != null) { shoutcastText.setVisibility(View.GONE); }
                    }

                    View descHeading = trackInfoView.findViewById(R.id.description_heading);
                    View descLine = trackInfoView.findViewById(R.id.description_line);
                    TextView descText = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (descHeading != null) { descHeading.setVisibility(View.VISIBLE); }
                        if (descLine != null) { descLine.setVisibility(View.VISIBLE); }
                        if (descText != null) {
                            descText.setText(trackInfoDescription);
                            descText.setVisibility(View.VISIBLE);
                            // Set the scrolling position, but on the UI thread so the scrollview can move.
                            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                // Posted so that the scroll runs after layout; before layout, the
                                // scroll view has no content height to scroll into.
                                scrollView.post(new Runnable() {
                                    @Override public final void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (descHeading != null) { descHeading.setVisibility(View.GONE); }
                        if (descLine != null) { descLine.setVisibility(View.GONE); }
                        if (descText != null) { descText.setVisibility(View.GONE); }
                    }
                }
                break;
            case 3:
                final AudioItem item = trackInfoItem;
                if (item != null) {
                    // Live streams query the server status page unless the uri is the one in
                    // lastBadHtml; in that case the empty info shows at once.
                    if (item.type.isLiveStream()) {
                        // Query the shoutcast status page only if it isn't known to be bad.
                        if (hasNewBadHtml(item.uri)) {
                            trackInfoItem = item;
                            MetadataLoader streamMetadataTask = new MetadataLoader(new Audio177964$16(this, item));
                            trackInfoTask = streamMetadataTask;
                            streamMetadataTask.execute(new String[]{item.uri});
                            return;
                        }
                        // Just show the info dialog with an empty TrackInfo.
                        showTrackInfo(item, TrackMetadata2.empty());
                        return;
                    }

                    trackInfoItem = item;
                    MetadataCallback callback = new Audio177964$17(this, item);

                    // Assets are read from the app's asset folder through a file descriptor; other
                    // items fetch metadata from their uri.
                    if (item.isAsset()) {
                        // Read the information from the asset file.
                        AssetInfoTask assetInfoTask = new AssetInfoTask(callback);
                        trackInfoTask = assetInfoTask;
                        try {
                            String assetName = item.uri;
                            String folderName = playlist != null ? playlist.folder : null;
                            // Example: folder "audio" and uri "a.mp3" give "audio/a.mp3"; an empty
                            // or null folder gives "a.mp3".
                            String assetPath = (folderName != null && !"".equals(folderName)) ? folderName + "/" + assetName : assetName;
                            assetInfoTask.execute(new AssetFileDescriptor[]{getAssets().openFd(assetPath)});
                        } catch (IOException iox) {
                            // When the asset cannot be opened, the lookup is marked finished and a
                            // runnable is posted to the UI thread.
                            iox.printStackTrace();
                            trackInfoTask = null;
                            trackInfoItem = null;

                            if (handler != null) {
                                handler.post(new Audio177964$18(this, item));
                            }
                        }
                        return;
                    }

                    // Get the streaming metadata from the server.
                    StreamInfoTask streamInfoTask = new StreamInfoTask(callback);
                    trackInfoTask = streamInfoTask;
                    streamInfoTask.execute(new String[]{item.uri});
                    return;
                }

                // There was no item to get the track info for.
                if (handler != null) {
                    handler.post(new Audio177964$19(this));
                }
                Analytics.logEvent("Audio", "Show Track Info", "Error (AudioItem null)");
                break;
            default:
                break;
        }
    }

    /**
     * Checks the radio items in the shuffle and repeat submenus to match the current modes before
     * the menu shows.
     */
    @Override public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem item = menu.findItem(R.id.shuffle_mode);
        if (item != null) {
            SubMenu subMenu = item.getSubMenu();
            if (subMenu != null) {
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                item = subMenu.findItem(shuffleMode == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on );
                if (item != null) { item.setChecked(true); }
            }
        }

        item = menu.findItem(R.id.repeat_mode);
        if (item != null) {
            SubMenu subMenu = item.getSubMenu();
            if (subMenu != null) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                int repeatModeId = R.id.repeat_mode_off;     // default repeat mode
                switch (repeatMode) {
                    case ONE_TRACK:   repeatModeId = R.id.repeat_mode_single; break;
                    case ALL_TRACKS:  repeatModeId = R.id.repeat_mode_all;    break;
                    default: break;
                }
                item = subMenu.findItem(repeatModeId);
                if (item != null) { item.setChecked(true); }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Uses the track index saved before the request. Codes 1 to 3 set a sound only when the first
     * result is granted, and the pending fields are cleared after any code.
     */
    @Override public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case 2: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case 3: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default: super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    @Override protected void onRestart() {
        super.onRestart();
        // Reads the manager's saved status: EXPANDED starts a new expand, and SAVED reloads the
        // file if it is at most one day old. Any other status changes nothing.
        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Audio177964_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
            }
        }
    }

    @Override protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override public void onResume() {
        super.onResume();
    }

    @Override public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Saves the lookup item, the dialog fields, the spinner and menu flags, and the title text.
     * The live scroll offset is read only while the info dialog shows.
     */
    @Override public void onSaveInstanceState(Bundle state) {
        super.onSaveInstanceState(state);

        if (trackInfoItem != null) { state.putParcelable("GettingTrackInfo", trackInfoItem); }
        state.putString   ( "LastBad7Html"         , lastBadHtml           );
        state.putBoolean  ( "ShowingTrackInfo"     , showingTrackInfo      );
        if (showingTrackInfo && trackInfoView != null) {
            View view = trackInfoView.findViewById(R.id.scrollview);
            if (view != null) {
                trackInfoScrollY = view.getScrollY();
                state.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        state.putString   ( "TrackInfoTitle"       , trackInfoTitle        );
        state.putString   ( "TrackInfoAlbum"       , trackInfoAlbum        );
        state.putString   ( "TrackInfoArtist"      , trackInfoArtist       );
        state.putString   ( "TrackInfoYear"        , trackInfoYear         );
        state.putString   ( "TrackInfoShoutcast"   , trackInfoShoutcast    );
        state.putString   ( "TrackInfoDescription" , trackInfoDescription  );
        state.putBoolean  ( "StartProgressWhenActionReady" , progressWhenReady   );
        state.putBoolean  ( "NeedRefreshAction"            , needRefreshAction   );
        state.putBoolean  ( "PlaylistIsExpandable"         , playlistExpandable  );
        state.putString   ( "StatusText"           , statusText            );
    }

    /**
     * Binds both services and registers the three local receivers, each once, then shows what is
     * already known.
     */
    @Override public void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);
        // Marked as requested before binding, so a second onStart or a playTrack before the
        // connection does not bind again.
        if (!serviceBound && !bindRequested) {
            // Bind to local service
            bindRequested = true;
            // START action with player type 0; BIND_AUTO_CREATE creates the service if it is not
            // running.
            Intent intent = new Intent("com.belnorex.bible.king.james.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.belnorex.bible.king.james.extra.PLAYER_TYPE", 0);
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        }
        if (!cacheBound) {
            bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }

        // Register as a broadcast listener, so we can track the playback state and position.
        if (audioServiceReceiver == null) {
            IntentFilter broadcastIntentFilter = new IntentFilter("com.belnorex.bible.king.james.broadcast.STATE_CHANGED");
            broadcastIntentFilter.addAction("com.belnorex.bible.king.james.broadcast.NOW_PLAYING_TEXT_CHANGED");
            broadcastIntentFilter.addAction("com.belnorex.bible.king.james.broadcast.POSITION_CHANGED");
            broadcastIntentFilter.addAction("com.belnorex.bible.king.james.broadcast.TRACK_CHANGED");
            broadcastIntentFilter.addAction("com.belnorex.bible.king.james.broadcast.ERROR");
            broadcastIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                broadcastManager.registerReceiver(audioServiceReceiver, broadcastIntentFilter);
            }
        }

        if (setRingtoneReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.belnorex.bible.king.james.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.belnorex.bible.king.james.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                broadcastManager.registerReceiver(setRingtoneReceiver, intentFilter);
            }
        }

        if (playlistManagerReceiver == null) {
            IntentFilter managerIntentFilter = new IntentFilter("com.belnorex.bible.king.james.Audio177964.PlaylistManager.broadcast.PLAYLIST_LOADED");
            managerIntentFilter.addAction("com.belnorex.bible.king.james.Audio177964.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            managerIntentFilter.addAction("com.belnorex.bible.king.james.Audio177964.PlaylistManager.broadcast.PLAYLIST_SAVED");
            managerIntentFilter.addAction("com.belnorex.bible.king.james.Audio177964.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            managerIntentFilter.addAction("com.belnorex.bible.king.james.Audio177964.PlaylistManager.broadcast.ERROR");
            managerIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                broadcastManager.registerReceiver(playlistManagerReceiver, managerIntentFilter);
            }
        }

        // Show whatever track and playback information we already have.
        updatePlaybackControls();
    }

    /**
     * Reverses onStart: saves the playlist, cancels the cache sync, unbinds, unregisters, drops
     * view references, and stops spinner and blinking.
     */
    @Override public void onStop() {
        super.onStop();

        // Save the playlist unless the playlist manager is already saving or expanding it.
        if (playlistExpandable && !Audio177964_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        // Stop the cache sync operation if it's still running.
        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        // Unbind from service
        if (serviceBound || bindRequested) {
            unbindService(audioConnection);
            serviceBound = false;
            bindRequested = false;
        }
        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
        }

        if (audioServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (setRingtoneReceiver != null) {
            broadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }

        if (playlistManagerReceiver != null) {
            broadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // Clear the view references, since they won't be in the activity layout.
        trackTitleView = null;
        seekBar = null;

        // Cancel & clear the spinner and the refresh button.
        stopRefreshSpinner();
        // stopTitleBlink stops the blinking; onServiceConnected starts it again while paused.
        stopTitleBlink();
    }

    @Override protected void onUserLeaveHint() {}

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!"com.belnorex.bible.king.james.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.belnorex.bible.king.james.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Applies the playlist manager's results: LOADED and EXPANDED install the new playlist,
     * NOT_LOADED starts an expand, and an expand error stops the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.belnorex.bible.king.james.Audio177964.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before the local playlist is replaced: true when the service has no
                // playlist or holds the old one, so the service may take the new list.
                boolean playlistsAreTheSame = audioService != null
                        && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
                // Keep the current repeat and shuffle modes, since loading resets them to the
                // values stored in the saved playlist file.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist loadedPlaylist = Audio177964_PlaylistManager.getCurrentPlaylist(); // May return null!
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    // Re-apply repeat and shuffle modes.
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    setCurrentPlaylistInternal(playlist);
                    refreshPlaylistView();
                    updateModeIndicators();
                    // The loaded list is saved back, so the file reflects the re-applied modes and
                    // the service state.
                    savePlaylist();

                    if (playlistsAreTheSame) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }

                    updatePlaybackControls();

                    // Start blinking if paused.
                    if (audioService != null
                            && isPlayingQueue()
                            && audioService.getState() == AudioService.PlaybackState.Paused) {
                        blinkWhilePaused();
                    }
                }
            } else if ("com.belnorex.bible.king.james.Audio177964.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // The playlist hasn't been loaded, so expand it.
                expandPlaylist();
            } else if ("com.belnorex.bible.king.james.Audio177964.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same install path as LOADED, but not saved here, since the expand request asked
                // the manager to save after expanding.
                boolean playlistsAreTheSame = audioService != null
                        && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
                // Keep the current repeat and shuffle modes, since expanding resets them.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist loadedPlaylist = Audio177964_PlaylistManager.getCurrentPlaylist(); // May return null!
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    // Re-apply repeat and shuffle modes.
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    setCurrentPlaylistInternal(playlist);
                    refreshPlaylistView();
                    updateModeIndicators();

                    if (playlistsAreTheSame) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }
                stopRefreshSpinner();
            } else if (!"com.belnorex.bible.king.james.Audio177964.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.belnorex.bible.king.james.Audio177964.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusString = intent.getStringExtra("com.belnorex.bible.king.james.PlaylistManager.extra.STATUS");
                if (statusString != null) {
                    // valueOf throws for a status name that is not a PlaylistStatus constant; only
                    // ERROR_EXPANDING triggers a reaction.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);
                    switch (status) {
                        case ERROR_EXPANDING: stopRefreshSpinner(); break;
                        default: break;
                    }
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Mirrors playback broadcasts in the controls, but only while the service plays this screen's
     * playlist; otherwise every broadcast is ignored.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!isPlayingQueue()) {
                return;
            }

            if ("com.belnorex.bible.king.james.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("com.belnorex.bible.king.james.extra.STATE");
                intent.getIntExtra("com.belnorex.bible.king.james.extra.PLAYER_TYPE", 0);
                // valueOf throws when the state extra is missing or unknown.
                switch (AudioService.PlaybackState.valueOf(state)) {
                    case Preparing:
                        // Preparing shows the pause button, the new title and a zeroed position,
                        // and stops any blinking.
                        if (audioService != null) { setTrackTitle(audioService.getNowPlayingText()); } setPlayPauseVisible(true); stopTitleBlink();
                        if (seekBar != null) { seekBar.setProgress(0); } setCurrentTimeText("0:00");
                        break;
                    case Stopped:
                        resetProgress();
                        setPlayPauseVisible(false);
                        stopTitleBlink();
                        // On stop, a real title is blanked, while no_track stays as it is.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) { setTrackTitle(""); }
                        break;
                    case Playing: updatePlaybackControls(); setPlayPauseVisible(true); stopTitleBlink(); break;
                    // Paused shows play and starts the blinking time label.
                    case Paused: setPlayPauseVisible(false); blinkWhilePaused(); break;
                    default: break;
                }

                // Rows are redrawn after every state change.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) adapter.notifyDataSetChanged();
            } else if ("com.belnorex.bible.king.james.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    int position = intent.getIntExtra("com.belnorex.bible.king.james.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                }
            } else if ("com.belnorex.bible.king.james.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlaying = intent.getStringExtra("com.belnorex.bible.king.james.extra.NOW_PLAYING_TEXT");
                // Empty text becomes no_track. When the service is stopped and a real title shows,
                // new text is blanked instead.
                if (nowPlaying == null || nowPlaying.length() == 0) {
                    nowPlaying = getString(R.string.no_track);
                } else if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped
                        && statusText != null && !statusText.equals(getString(R.string.no_track))) {
                    nowPlaying = "";
                }
                setTrackTitle(nowPlaying);
            } else if (!"com.belnorex.bible.king.james.broadcast.TRACK_CHANGED".equals(action)
                    && "com.belnorex.bible.king.james.broadcast.ERROR".equals(action)) {
                String message = intent.getStringExtra("com.belnorex.bible.king.james.extra.ERROR_MESSAGE");
                if (message != null) {
                    setTrackTitle(message);
                }
            }
        }
    }

    /**
     * Runs on a worker thread and brings the cache service's item records in line with the
     * playlist, the files on disk and the current playback. It reports whether anything changed so
     * that the list redraws.
     */
    final class CacheSyncTask extends AsyncTask {
        Audio177964 activity;

        @Override protected final Object doInBackground(Object[] params) {
            // Reads activity fields from the worker thread; these may change on the UI thread
            // while the task runs.
            Playlist currentPlaylist = activity.playlist;
            AudioService audioService = activity.audioService;
            boolean cacheChanged = false;
            if (currentPlaylist != null && activity.audioCacheService != null) {
                // Sync the state of the cached items with the items in the playlist.
                boolean isAutoKeep = CacheSettings.isCacheEnabled();
                boolean isAutoCache = CacheSettings.isAutoDownloadEnabled();

                if (audioService != null) {
                    boolean isPlayingQueue = activity.playlist.isSamePlaylist(audioService.getPlaylist());
                    AudioItem currentAudioItem = isPlayingQueue ? audioService.getCurrentItem() : AudioItem.empty();
                    int count = activity.playlist.size();
                    // Stops early when cancelled, as onStop does.
                    for (int position = 0; position < count && !isCancelled(); position++) {
                        AudioItem audioItem = activity.playlist.getItem(position);
                        if (audioItem != null) {
                            String uri = audioItem.uri;
                            // Compared with the service's current item, or with an empty item when
                            // another playlist is playing.
                            boolean isCurrentItem = audioItem.isSameAs(currentAudioItem);

                            if (activity.audioCacheService.isAvailable(uri)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(uri);

                                if (cacheItem.cached) {
                                    // Make sure the kept file still exists.
                                    boolean fileExists = isAutoKeep && activity.hasCachedFile(cacheItem.fileName);
                                    if (!fileExists) {
                                        activity.audioCacheService.setItemFlag(uri, false);
                                        cacheChanged = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean fileExists = isAutoKeep && activity.hasCachedFile(cacheItem.fileName);
                                    if (fileExists) {
                                        activity.audioCacheService.setItemFlag(uri, true);
                                    } else {
                                        activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                    cacheChanged = true;
                                }

                                CacheItem.CacheState cacheState = cacheItem.state;
                                // With auto-download on, queued items are requested again; live
                                // streams and non-downloadable items are skipped.
                                if (isAutoCache && cacheState == CacheItem.CacheState.QUEUED) {
                                    // Restart the download of an item that is still queued.
                                    if (audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                                        activity.audioCacheService.download(audioItem.uri);
                                    }
                                } else if ((cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING)
                                        && (!isPlayingQueue || !isCurrentItem)) {
                                    activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
                                    cacheChanged = true;
                                }
                            }

                            // Reflect the playback state of the item that is playing now.
                            if (isPlayingQueue && isCurrentItem) {
                                CacheItem.CacheState playState;
                                if (audioService.isPlaying()) {
                                    playState = audioService.isStreaming()
                                            ? CacheItem.CacheState.STREAMING
                                            : CacheItem.CacheState.PLAYING;
                                } else {
                                    if (!audioService.isPaused()) {
                                        continue;
                                    }
                                    playState = CacheItem.CacheState.PAUSED;
                                }
                                activity.audioCacheService.setItemStatus(uri, playState);
                                cacheChanged = true;
                            }
                        }
                    }
                } else {
                    // There's no audio service, so only the downloaded files are checked.
                    int count = activity.playlist.size();
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem audioItem = activity.playlist.getItem(i);
                        if (audioItem != null) {
                            String uri = audioItem.uri;
                            if (activity.audioCacheService.isAvailable(uri)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(uri);
                                if (cacheItem.cached) {
                                    if (isAutoKeep && activity.hasCachedFile(cacheItem.fileName)) {
                                        continue;
                                    }
                                    activity.audioCacheService.setItemFlag(uri, false);
                                } else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (isAutoKeep && activity.hasCachedFile(cacheItem.fileName)) {
                                        activity.audioCacheService.setItemFlag(uri, true);
                                    } else {
                                        activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                }
                                cacheChanged = true;
                            }
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService service = activity.audioCacheService;
            }
            return cacheChanged;
        }

        @Override protected final void onCancelled() { }

        /**
         * Runs on the UI thread and redraws the rows only when the task was not cancelled and
         * reported a change.
         */
        @Override protected final void onPostExecute(Object o) {
            Boolean cacheChanged = (Boolean) o;
            if (!isCancelled() && cacheChanged && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
