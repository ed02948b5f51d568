/*
 * Shows a playlist in a RecyclerView and turns row taps, transport buttons, context menu items and
 * options menu items into intents for a bound AudioService, a bound AudioCacheService and
 * Audio178002_PlaylistManager. The playlist is either built at once from resource arrays or, when
 * it is expandable, loaded, expanded and saved by the manager. The manager hands the playlist back
 * through a static getter and announces it with a local broadcast. onStart binds both services and
 * registers the receivers, and onStop saves, unbinds and unregisters them. Track info uses two
 * managed dialogs: dialog 3 shows progress while onPrepareDialog starts a metadata task, and that
 * task's callbacks fill the trackInfo fields and open dialog 2.
 */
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

/**
 * Implements the adapter's item-click and context-menu callbacks, so tapping a row plays it and a
 * long press builds that row's menu, with the list position carried as the menu item id.
 * View.OnClickListener covers the play, pause, previous, next, shuffle and repeat controls that
 * are inflated into the music_controls stub.
 */
public class Audio178002 extends AndromoActivity implements View.OnClickListener, AudioListAdapter.ItemClickListener, AudioListAdapter.ContextMenuListener {

    /**
     * The playlist this screen shows and hands to the service. It is replaced by the manager's
     * playlist on PLAYLIST_LOADED or PLAYLIST_EXPANDED. It is also replaced by the service's own
     * instance when onServiceConnected finds the service already holds the same playlist, so both
     * sides then share one current index.
     */
    private Playlist playlist;
    private static boolean ready = true;
    private boolean retainingInstance;
    /**
     * playlistExpandable decides whether the playlist goes through the manager service (load,
     * expand, save on stop, status check on restart) and whether the refresh action is offered; it
     * survives recreation under PlaylistIsExpandable. pendingAutoPlay, when true, makes the next
     * service connection or playlist refresh start track 0.
     */
    private boolean playlistExpandable, pendingAutoPlay;
    /**
     * autoPlayTrack holds a track index from the launching intent's AutoPlayTrack extra, with -1
     * meaning none. It is consumed by onServiceConnected or refreshPlaylistView, whichever runs
     * first while a service is known. controlsColor keeps the background colour last given to
     * applyColors.
     */
    private int autoPlayTrack = -1, controlsColor;
    /**
     * Remembers that the refresh spinner was asked for before the options menu existed.
     * onCreateOptionsMenu starts the spinner once it finds the refresh item, and this flag is
     * saved across recreation.
     */
    private boolean startProgressWhenReady;
    /**
     * Whether the options menu keeps the refresh item; it is set only for an expandable playlist.
     */
    private boolean needRefreshAction;

    /**
     * showingTrackInfo and the trackInfo strings below hold the content of dialog 2. The metadata
     * callback fills them and onPrepareDialog copies them into views. All of them, plus the scroll
     * offset, go into the saved state, so the dialog reappears with the same text after
     * recreation.
     */
    boolean showingTrackInfo;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    int trackInfoScrollY;
    /**
     * The metadata task now running for dialog 3, or null. Cancelling dialog 3 and onDestroy both
     * cancel it with interruption.
     */
    TrackInfoTask infoTask;
    /**
     * The item whose info is being fetched. It is saved as GettingTrackInfo, and when it is
     * restored as non-null, onCreate loads the playlist with a max age of 0 instead of one day.
     */
    AudioItem pendingInfoItem;
    /**
     * Uri of the last live stream whose metadata query failed. isNewBadHtml compares against it,
     * so onPrepareDialog does not query that stream again. It survives recreation under
     * LastBad7Html.
     */
    volatile String lastBadHtml;

    /**
     * Passed to AdGate.getTitle as the source of the fallback share text when no track text can be
     * built; this class never changes it from -1.
     */
    int selectedIndex = -1;
    private int rotation = -1;

    /**
     * The permission code (1 ringtone, 2 notification, 3 alarm) and list position of a sound
     * request that is waiting on a permission dialog or on the write-settings screen. A value of
     * -1 in either field means nothing is waiting, and each exit path of the request resets both
     * fields.
     */
    private int pendingPermissionCode = -1;
    private int pendingTrackIndex = -1;

    /**
     * Content view of dialog 2. It is inflated in onCreateDialog and read by onPrepareDialog and
     * onSaveInstanceState, and it is replaced whenever dialog 2 is removed and built again.
     */
    private View trackInfoView;
    /**
     * Last text passed to setTrackTitle, kept even when the title view is missing. It is compared
     * with the no_track string to decide whether a service update may overwrite the title, and it
     * survives recreation as StatusText.
     */
    private String statusText;
    /**
     * Both time views are looked up lazily by setTimeTotal and setTimeCurrent on first use.
     */
    private TextView timeTotal;
    private TextView timeCurrent;

    private LocalBroadcastManager broadcastManager;
    private PlaylistManagerReceiver playlistReceiver;
    private CacheSyncTask cacheTask;
    private SetRingtoneReceiver ringtoneReceiver;
    private TrackInfoLoader infoHolder;

    private MenuItem refreshItem;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * Read again from PodcastPreferences in every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * One toast reused by showToast, so a new message replaces the one on screen instead of
     * queueing behind it.
     */
    private Toast toast = null;
    /**
     * Tints for enabled and disabled controls. applyThemeColors overwrites both and derives the
     * inactive one from the active one.
     */
    private int activeColor = 0xdfffffff;
    private int inactiveColor = 0xdfffffff;
    private static AndromoActivity.ActivityHelper adController = new AndromoActivity.ActivityHelper();
    /**
     * serviceBound becomes true in onServiceConnected. bindRequested is set before each
     * bindService call, so onStart does not bind a second time while a connection is pending, and
     * onStop unbinds when either flag is set.
     */
    private boolean serviceBound = false;
    private boolean bindRequested = false;
    /**
     * Switches for the context menu entries and the share action; both onCreateItemContextMenu and
     * onContextItemSelected check them.
     */
    private boolean ringtoneEnabled = false;
    private boolean notificationEnabled = false;
    private boolean alarmEnabled = false;
    private boolean shareEnabled = true;
    private boolean shareInActionBar = true;
    /**
     * The bound audio service, taken from the binder in onServiceConnected and cleared in
     * onDestroy. It is null until binding completes, so handlers check it directly or through
     * isPlayingThisPlaylist before use.
     */
    private AudioService service;
    private AudioServiceReceiver audioReceiver;
    /**
     * cacheBound and cacheService follow the AudioCacheService binding. While cacheService is
     * null, the download and delete actions fall back to starting the service with an intent, and
     * cancel and size reset are skipped.
     */
    private boolean cacheBound;
    private AudioCacheService cacheService;
    /**
     * Toggled by the blink runnable; it holds the visibility to apply on the next tick.
     */
    private boolean blinkVisible = false;
    private SeekBar seekBar;
    private TextView trackTitle;
    /**
     * Created on the main thread together with the activity, so runnables posted to it, such as
     * the track info results, run on the UI thread.
     */
    private final Handler handler = new Handler();
    /**
     * Cached by updatePlayPauseButtons and onCreate; updatePlayPauseButtons keeps exactly one of
     * the two visible.
     */
    private ImageButton playButton;
    private ImageButton pauseButton;

    /**
     * Blinks the current time while playback is paused: each tick shows or hides time_current and
     * flips blinkVisible. It starts on the Paused state, and stopBlinking stops it and leaves the
     * time visible.
     */
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            if ( timeCurrent != null ) {
                timeCurrent.setVisibility(blinkVisible ? TextView.VISIBLE : TextView.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    }
    );

    /**
     * Refreshes the seek bar and current time from the service, then reposts itself every 1000 ms
     * while the service reports playing. The loop therefore ends on its own once playback pauses
     * or stops. A position of -1 means no position is known, and the time then shows 0:00.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if ( service != null ) {
                if ( seekBar != null ) {
                    int position = service.getPosition();
                    if ( position != -1 ) {
                        seekBar.setProgress(position);
                        setTimeCurrent(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setTimeCurrent("0:00");
                    }
                    // Repeat in 1 second
                    if ( service.isPlaying() ) seekBar.postDelayed(progressUpdater, 1000);
                }
            }
        }
    };

    /**
     * Expands the refresh item's action view right away. If the menu is not built yet, it sets
     * startProgressWhenReady instead, so onCreateOptionsMenu can start the spinner later.
     */
    private void startRefreshSpinner() {
        boolean startWhenReady = true;
        if ( refreshItem != null ) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
            startWhenReady = false;
        }
        startProgressWhenReady = startWhenReady;
    }

    /**
     * Collapses the refresh item and drops any deferred start, so a spinner requested before the
     * menu existed does not appear after the work has ended.
     */
    private void stopRefreshSpinner() {
        if ( refreshItem != null ) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
        }
        startProgressWhenReady = false;
    }

    /**
     * Rebuilds the whole playback area from the service. The seek bar is looked up again each time
     * because onStop clears it. With no service, or a service holding another playlist, every
     * control is reset to the idle state. Otherwise the seek range, position, times and title come
     * from the service, the progress loop restarts while playing, and a seek listener is attached.
     */
    private void updatePlaybackUi() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if ( seekBar != null ) {
            if ( service == null || !isPlayingThisPlaylist() ) {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setTimeCurrent("0:00");
                setTimeTotal("0:00");
                setTrackTitle(getString(R.string.no_track));
                stopBlinking();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if ( adapter != null ) adapter.notifyDataSetChanged();
            } else {
                seekBar.setEnabled(true);
                if ( service.hasTrack() ) {
                    // Progress and max both use the units returned by getDuration and getPosition,
                    // and TimeFormatter turns those values into text.
                    seekBar.setMax(service.getDuration());
                    // The title is overwritten only when nothing meaningful is shown: no cached
                    // view, no text yet, or the no_track text. An error or a title set by a
                    // broadcast stays in place.
                    if ( trackTitle == null
                         || statusText == null
                         || statusText.equals(getString(R.string.no_track))
                    ) {
                        setTrackTitle(service.getNowPlayingText());
                    }
                    int position = service.getPosition();
                    if ( position != -1 ) {
                        seekBar.setProgress(position);
                        setTimeCurrent(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(0);
                        setTimeCurrent("0:00");
                    }

                    int duration = service.getDuration();
                    if ( duration != -1 ) setTimeTotal(TimeFormatter.format(duration));
                    else setTimeTotal("0:00");

                    // Update the timer if necessary
                    if ( service.isPlaying() ) seekBar.postDelayed(progressUpdater, 1000);
                } else {
                    seekBar.setProgress(0);
                }

                // Listen for user changes to the seek bar...
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public final void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public final void onStopTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        // Programmatic setProgress calls from the progress loop also reach this
                        // listener, with fromUser false, and are ignored. The time text follows a
                        // user drag even when the service holds another playlist, but the service
                        // is told to seek only when it plays this one.
                        if ( fromUser && service != null ) {
                            if ( isPlayingThisPlaylist() ) {
                                service.seekTo(progress);
                            }
                            setTimeCurrent(TimeFormatter.format(progress));
                        }
                    }
                });

                updatePlayPauseButtons(service.isPlaying());
            }
        }
    }

    /**
     * Asks the manager to write the playlist to Audio178002_playlist.json. The playlist object
     * goes through the manager's static setter rather than the intent, so it is set before
     * startService.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.belnorex.bible.king.james.Audio178002.PlaylistManager.action.SAVE", null, this, Audio178002_PlaylistManager.class);
        intent.putExtra("com.belnorex.bible.king.james.PlaylistManager.extra.FILENAME", "Audio178002_playlist.json");
        Audio178002_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    private void stopBlinking() {
        if ( blinkTimer != null && timeCurrent != null ) {
            blinkTimer.stop();
            timeCurrent.setVisibility(TextView.VISIBLE);
        }
    }

    /**
     * Builds the share text for an item: the title, then artist, album and year in parentheses
     * joined by commas, then the uri for remote items. For title Intro, artist Reader and album
     * Vol 1 it yields Intro (Reader, Vol 1). Without a title only the uri is used, and a null item
     * gives an empty report. Every result is wrapped in the listening_to string.
     */
    private String describeTrack(AudioItem item) {
        String report = "";
        if ( item != null ) {
            String title = item.title;
            if ( title != null && title.length() > 0 ) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean haveArtist = artist != null && artist.length() > 0;
                boolean haveAlbum = album != null && album.length() > 0;
                boolean haveYear = year != null && year.length() > 0;
                if ( haveArtist || haveAlbum || haveYear ) {
                    title += " (";
                    if ( haveArtist ) {
                        title += artist;
                        if ( haveAlbum ) title += ", " + album;
                        if ( haveYear ) title += ", " + year;
                    } else if ( haveAlbum ) {
                        title += album;
                        if ( haveYear ) title += ", " + year;
                    } else if ( haveYear ) {
                        title += year;
                    }
                    title += ")";
                }
                // Remote items get their uri appended after a space, so the shared text carries
                // the stream address.
                if ( item.isRemote() ) {
                    if ( title.length() > 0 ) title += " ";
                    title += item.uri;
                }
                report = title;
            } else {
                String uri = item.uri;
                if ( uri != null && uri.length() > 0 ) report = item.uri;
            }
        }
        return getString(R.string.listening_to, report);
    }

    /**
     * Asks the manager to load the saved playlist file. maxAge is in milliseconds: 86400000 (one
     * day) normally, and 0 when onCreate restores a track info dialog. The receiver handles
     * PLAYLIST_LOADED by adopting the manager's playlist and PLAYLIST_NOT_LOADED by expanding the
     * playlist from resources.
     */
    private void loadPlaylist(long maxAge) {
        Intent intent = new Intent("com.belnorex.bible.king.james.Audio178002.PlaylistManager.action.LOAD", null, this, Audio178002_PlaylistManager.class);
        intent.putExtra("com.belnorex.bible.king.james.PlaylistManager.extra.FILENAME", "Audio178002_playlist.json");
        intent.putExtra("com.belnorex.bible.king.james.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    /**
     * Result path for live stream metadata. It clears the running task at once and posts the
     * dialog work to the main-thread handler, so the dialogs are touched only on the UI thread
     * whichever thread calls it. With real metadata the title becomes the item title, a blank line
     * and the stream's song title, followed by a status block with online state, listeners, peak,
     * maximum and bitrate.
     */
    private void showTrackInfo(AudioItem item, TrackMetadata2 trackInfo) {
        infoTask = null;
        pendingInfoItem = null;
        if ( handler != null ) {
            final AudioItem audioItem = item;
            final TrackMetadata2 info = trackInfo;
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    // Dismisses progress dialog 3 before the info dialog opens.
                    removeDialog(3);
                    String eol = System.getProperty("line.separator");
                    String shoutcast = "";
                    // TrackMetadata2.empty() is compared by identity. onPrepareDialog passes that
                    // exact object for a stream that failed before, which selects the title-only
                    // branch.
                    if ( info != null && info != TrackMetadata2.empty() ) {
                        String title = info.getSongTitle();
                        if ( title.length() > 0 ) title = audioItem.title + eol + eol + title;
                        else title = audioItem.title;
                        trackInfoTitle = title;

                        shoutcast = getString((info.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)) + eol
                                    + getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) + eol
                                    + getString(R.string.metadata_peak_listeners, info.peakListeners) + eol
                                    + getString(R.string.metadata_max_listeners, info.maxListeners) + eol
                                    + getString(R.string.metadata_bitrate, info.bitrate);
                    } else {
                        trackInfoTitle = audioItem.title;
                    }

                    trackInfoShoutcast = shoutcast;

                    // Artist, album and year are blanked, so onPrepareDialog hides those sections
                    // and leaves title, stream status and description.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = audioItem.description;
                    // A new result starts scrolled to the top.
                    trackInfoScrollY = 0;

                    showingTrackInfo = true;
                    // showDialog(2) builds the dialog only the first time; onPrepareDialog copies
                    // these fields into its views on every show.
                    showDialog(2);

                    // The analytics label depends on whether the uri differs from the last failed
                    // stream uri.
                    Analytics.logEvent("Audio", "Show Track Info", ( isNewBadHtml(audioItem.uri) ? "Valid 7.html" : "Invalid 7.html" ));
                }
            });
        }
    }

    /**
     * Ends the lookup: nothing runs or is pending any more.
     */
    void resetTrackInfo() {
        infoTask = null;
        pendingInfoItem = null;
    }

    /**
     * The info dialog is built afresh for the new info; onPrepareDialog fills its views.
     */
    void removeTrackInfoDialog() {
        removeDialog(2);
    }

    /**
     * Resets the saved scroll offset so a fresh result opens dialog 2 at the top; onPrepareDialog
     * posts a scroll to this value.
     */
    void refreshTrackInfo() {
        trackInfoScrollY = 0;
    }

    /**
     * Tints the shuffle button. SHUFFLE keeps the current icon and uses the active colour.
     * SEQUENTIAL sets the shuffle icon with the inactive colour. Any other mode does the same
     * inline and returns before the shared tint line.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
        ImageButton shuffleIndicator = (ImageButton) findViewById(R.id.indicator_shuffle);
        if ( shuffleIndicator != null ) {
            int tintColor = inactiveColor;
            switch ( mode ) {
                case SHUFFLE:
                    tintColor = activeColor;
                    break;
                case SEQUENTIAL:
                    shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    tintColor = inactiveColor;
                    break;
                default:
                    shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            shuffleIndicator.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Applies a shuffle mode to the local playlist and to the service's playlist, redraws the
     * indicator, stores the mode name under PLAYLIST_MODE and shows a toast if a message is given.
     * On SHUFFLE the local playlist is shuffled. The service's copy is shuffled only when
     * hasSameOrder reports that its order differs from the freshly shuffled local one.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String toastMessage) {
        if ( playlist != null ) {
            playlist.shuffleMode = mode;
            if ( mode == Playlist.ShuffleMode.SHUFFLE ) playlist.shuffle();
        }
        Playlist playlistFromService = null;
        if ( service != null ) {
            playlistFromService = service.getPlaylist();
        }
        if ( playlistFromService != null ) {
            playlistFromService.shuffleMode = mode;
            if ( mode == Playlist.ShuffleMode.SHUFFLE ) {
                boolean needShuffle = true;
                if ( playlist != null ) {
                    needShuffle = playlistFromService.hasSameOrder(playlist) == false;
                }
                if ( needShuffle ) playlistFromService.shuffle();
            }
        }
        updateShuffleIndicator(mode);

        // Save the shuffle state to shared preferences
        SharedPreferences p = getPrefs();
        if ( p != null ) {
            SharedPreferences.Editor editor = p.edit();
            if ( editor != null ) {
                // commit blocks until the value is written. getShuffleMode reads this key back
                // first, so the preference decides the mode shown everywhere.
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }

        if ( toastMessage != null && toastMessage.length() > 0 ) showToast(toastMessage);
    }

    /**
     * Chooses the repeat icon and tint. ONE_TRACK shows the repeat-one icon, and ALL_TRACKS and
     * OFF show the plain repeat icon. The first two use the active colour and OFF uses the
     * inactive one, and the filter set after the switch replaces any filter set inside a case.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode mode) {
        ImageView repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);
        if ( repeatIndicator != null ) {
            int tintColor = inactiveColor;
            switch ( mode ) {
                case ONE_TRACK:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    tintColor = activeColor;
                    break;
                case ALL_TRACKS:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    tintColor = activeColor;
                    break;
                case OFF:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    tintColor = inactiveColor;
                    break;
                default:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            repeatIndicator.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Sets the repeat mode on the service and the local playlist, redraws the indicator, stores
     * the name under REPEAT_MODE and shows a toast when a message is given. The options menu
     * passes null to stay silent.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String toastMessage) {
        if ( service != null ) {
            service.setRepeatMode(mode);
        }
        if ( playlist != null ) {
            playlist.repeatMode = mode;
        }
        updateRepeatIndicator(mode);

        // Save the repeat state to shared preferences
        SharedPreferences p = getPrefs();
        if ( p != null ) {
            SharedPreferences.Editor editor = p.edit();
            if ( editor != null ) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }

        if ( toastMessage != null && toastMessage.length() > 0 ) showToast(toastMessage);
    }

    /**
     * Shows a confirm dialog whose OK and Cancel buttons both call onClick, which tells them apart
     * by its which argument. onCancel covers back and touch outside, so callers reset their state
     * in both paths.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener onClick, DialogInterface.OnCancelListener onCancel) {
        final Dialog dialog = new android.support.v7.app.AlertDialog.Builder(this)
            .setMessage(message)
            .setPositiveButton(android.R.string.ok, onClick)
            .setNegativeButton(android.R.string.cancel, onClick)
            .setOnCancelListener(onCancel)
            .create();
        dialog.show();
    }

    /**
     * Shows pause only while the service is playing this playlist, and play otherwise. The playing
     * flag alone is not enough, because the service may be playing another playlist, and this
     * screen must then offer play.
     */
    private void updatePlayPauseButtons(boolean playing) {
        boolean playThis = playing && isPlayingThisPlaylist();

        if ( playButton == null ) playButton = (ImageButton) findViewById(R.id.play);
        if ( playButton != null ) {
            if ( playThis ) playButton.setVisibility(ImageButton.GONE);
            else playButton.setVisibility(ImageButton.VISIBLE);
        }

        if ( pauseButton == null ) pauseButton = (ImageButton) findViewById(R.id.pause);
        if ( pauseButton != null ) {
            if ( playThis ) pauseButton.setVisibility(ImageButton.VISIBLE);
            else pauseButton.setVisibility(ImageButton.GONE);
        }
    }

    /**
     * True when the uri is non-null and differs from lastBadHtml. A null uri gives false, so a
     * stream without a uri is never queried.
     */
    private boolean isNewBadHtml(String uri) {
        boolean isNew = ( uri != null && !uri.equals(lastBadHtml) );
        return isNew;
    }

    /**
     * Storage step of setting a sound: records the request, then either shows the rationale dialog
     * or asks the system directly. If storage is already granted, it starts the request at once
     * and clears the pending fields. The system answer arrives in onRequestPermissionsResult under
     * the same code 1, 2 or 3.
     */
    private void requestStoragePermission(int permCode, int trackIndex) {
        pendingPermissionCode = permCode;
        pendingTrackIndex = trackIndex;
        if ( ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED ) {
            // Should we show an explanation?
            if ( ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE") ) {
                // Show an explanation first, then request the permission

                showConfirmDialog(getString(R.string.file_save_permission_request),
                                  new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch ( which ) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // The code sent to the system is the pending one, read when OK is
                                // pressed; it decides which sound type onRequestPermissionsResult
                                // sets.
                                ActivityCompat.requestPermissions(Audio178002.this, new String[] {
                                    "android.permission.WRITE_EXTERNAL_STORAGE"
                                }, pendingPermissionCode);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingPermissionCode = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        pendingPermissionCode = -1;
                        pendingTrackIndex = -1;
                    }
                }
                );

            } else {
                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(this, new String[] {
                    "android.permission.WRITE_EXTERNAL_STORAGE"
                }, permCode);
            }

        } else {
            // With the permission already held, codes 1, 2 and 3 map to ringtone, notification and
            // alarm; any other code does nothing.
            switch ( permCode ) {
                case 1:
                    startSetRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    startSetRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    startSetRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
            }
            pendingPermissionCode = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Used when WRITE_SETTINGS is not yet allowed. After a confirm dialog, OK opens the system's
     * manage-write-settings screen with request code 50. onActivityResult then continues with
     * requestStoragePermission if the permission was granted and the pending fields are still set.
     */
    private void requestWriteSettingsPermission(int writeCode, int trackIndex) {
        pendingPermissionCode = writeCode;
        pendingTrackIndex = trackIndex;
        showConfirmDialog(getString(R.string.write_settings_permission_request),
                          new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int which) {
                switch ( which ) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        // A package: uri scopes the settings screen to this app.
                        intent.setData(Uri.parse("package:com.belnorex.bible.king.james"));
                        startActivityForResult(intent, 50);
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        pendingPermissionCode = -1;
                        pendingTrackIndex = -1;
                        break;
                }
            }
        },
        new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialog) {
                pendingPermissionCode = -1;
                pendingTrackIndex = -1;
            }
        }
        );
    }

    private void setTimeTotal(String total) {
        if ( timeTotal == null ) timeTotal = (TextView) findViewById(R.id.time_total);
        if ( timeTotal != null ) timeTotal.setText(total);
    }

    /**
     * Sets the active tint, derives the inactive one and applies both to the playback controls.
     * Passing -1, which is also the int value of opaque white, means use the toolbar theme's text
     * colour; if that attribute resolves to 0, the previous active colour stays. The inactive
     * colour starts equal to the active one and becomes the theme's secondary text colour when the
     * theme exists.
     */
    private void applyThemeColors(int color) {
        if ( color == -1 ) {
            int t = ThemeUtils.resolveResourceId(Audio178002.this, R.attr.toolbar_theme);
            if ( t != 0 ) activeColor = ThemeUtils.getTextColor(ThemeUtils.wrapTheme(this, t));
        } else {
            activeColor = color;
        }
        inactiveColor = activeColor;
        int t = ThemeUtils.resolveResourceId(Audio178002.this, R.attr.toolbar_theme);
        if ( t != 0 ) inactiveColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.wrapTheme(this, t), activeColor);

        ImageView v = (ImageView) findViewById(R.id.play);
        if ( v != null ) v.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        v = (ImageView) findViewById(R.id.pause);
        if ( v != null ) v.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        TextView tv = (TextView) findViewById(R.id.track_title);
        if ( tv != null ) tv.setTextColor(activeColor);
        tv = (TextView) findViewById(R.id.time_current);
        if ( tv != null ) tv.setTextColor(activeColor);
        v = (ImageView) findViewById(R.id.prev);
        if ( v != null ) v.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        v = (ImageView) findViewById(R.id.next);
        if ( v != null ) v.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        v = (ImageView) findViewById(R.id.indicator_shuffle);
        if ( v != null ) v.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        v = (ImageView) findViewById(R.id.indicator_repeat);
        if ( v != null ) v.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        tv = (TextView) findViewById(R.id.time_total);
        if ( tv != null ) tv.setTextColor(activeColor);
    }

    /**
     * Final step of setting a sound. It checks for external storage, a playlist, a valid index and
     * a non-live item, and it refuses a ringtone on devices without telephony; each failure is
     * shown as a long toast. Otherwise it starts SetRingtoneService with the item, the playlist
     * folder and the RingtoneManager type.
     */
    private void startSetRingtone(int trackIndex, int type) {

        if ( isExternalStorageMounted() ) {

            if ( playlist != null ) {

                AudioItem item = null;
                if ( playlist.isValidIndex(trackIndex) ) {
                    item = playlist.getItem(trackIndex);
                }
                if ( item != null ) {

                    // Live streams are refused for every sound type, with the type's name in the
                    // message.
                    if ( item.type.isLiveStream() ) {
                        String msg = getString(R.string.unable_to_set_live_stream, getSoundTypeName(type));
                        Toast.makeText(this, msg, Toast.LENGTH_LONG).show();

                    } else if ( !hasTelephony() && type == RingtoneManager.TYPE_RINGTONE ) {
                        String msg = getString(R.string.unable_to_set_ringtone_on_wifi);
                        Toast.makeText(this, msg, Toast.LENGTH_LONG).show();

                    } else {

                        Intent setRingtone = new Intent(this, SetRingtoneService.class);
                        setRingtone.putExtra("com.belnorex.bible.king.james.SetRingtoneService.AUDIO_ITEM", item);
                        setRingtone.putExtra("com.belnorex.bible.king.james.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        setRingtone.putExtra("com.belnorex.bible.king.james.SetRingtoneService.RINGTONE_TYPE", type);

                        startService(setRingtone);
                    }

                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }

            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }

        } else {

            String msg = getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type));
            Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
        }
    }

    private void setTimeCurrent(String current) {
        if ( timeCurrent == null ) timeCurrent = (TextView) findViewById(R.id.time_current);
        if ( timeCurrent != null ) timeCurrent.setText(current);
    }

    /**
     * Plays one row: moves the playlist's current index, gives the playlist to the service and
     * sends the play action with the index. Nothing is sent without a service, or when the adapter
     * has no item at that index, although the index has already moved. The cached title view is
     * dropped so setTrackTitle looks it up again. An unbound service is bound again with the play
     * intent; otherwise the UI is refreshed at once.
     */
    private void playTrack(int index) {

        if ( playlist != null ) playlist.setCurrentIndex(index);
        AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
        AudioItem item = null;
        if ( adapter != null ) item = adapter.getItem(index);
        if ( item != null ) {

            if ( service != null ) {
                service.setPlaylist(playlist);
                service.startIndex = 0;
                service.setAutoResume(false);

                Intent intent = new Intent(service.getPlayAction(), null, this, service.getClass());
                intent.putExtra("com.belnorex.bible.king.james.extra.TRACK_INDEX", index);
                startService(intent);

                trackTitle = null;

                if ( !serviceBound ) {
                    bindRequested = true;
                    bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
                } else {
                    updatePlaybackUi();
                }
            }
        }
    }

    /**
     * Stores the text before touching the view, so statusText reflects the last request even when
     * the layout has no title view.
     */
    private void setTrackTitle(String title) {
        statusText = title;
        if ( trackTitle == null ) trackTitle = (TextView) findViewById(R.id.track_title);
        if ( trackTitle != null ) trackTitle.setText(title);
    }

    /**
     * Maps a RingtoneManager type to its display name for messages; any type other than alarm,
     * notification or ringtone throws IllegalArgumentException.
     */
    private String getSoundTypeName(int type) {
        int resourceId;
        switch ( type ) {
            case RingtoneManager.TYPE_ALARM:
                resourceId = R.string.alarm_sound;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                resourceId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_RINGTONE:
                resourceId = R.string.ringtone;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return getString(resourceId);
    }

    /**
     * Colour hook from the base activity. A controlsColor of -1 leaves the controls background
     * unchanged. textColor is passed on to applyThemeColors, where -1 means use the toolbar theme.
     */
    @Override
    protected final void applyColors(int controlsColor, int textColor) {

        if ( controlsColor != -1 ) {
            this.controlsColor = controlsColor;
            LinearLayout musicLayout = (LinearLayout) findViewById(R.id.music_controls);
            if ( musicLayout != null ) {
                musicLayout.setBackgroundColor(this.controlsColor);
            }
        }
        applyThemeColors(textColor);
    }

    /**
     * Builds a row's long-press menu. Each entry uses the row position as its item id and the
     * action as its group id (6 info, 1 ringtone, 2 notification, 3 alarm, 4 share), and
     * onContextItemSelected reads both back. Track info needs a non-null item, and the ringtone
     * entry also needs telephony. An invalid position or a missing playlist leaves the menu empty.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position) {
        if ( playlist != null ) {
            if ( playlist.isValidIndex(position) ) {
                AudioItem item = playlist.getItem(position);
                if ( item != null ) {
                    menu.setHeaderTitle(item.title);
                    menu.add(6, position, 0, R.string.audio_context_menu_track_info);
                } else {
                    menu.setHeaderTitle(R.string.audio_context_menu_title);
                }
                if ( ringtoneEnabled && hasTelephony() ) {
                    menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
                }
                if ( notificationEnabled ) {
                    menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
                }
                if ( alarmEnabled ) {
                    menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
                }
                if ( shareEnabled ) {
                    menu.add(4, position, 0, R.string.audio_context_menu_share);
                }
            }
        }
    }

    @Override
    public final String[] getActivityClasses() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected final String getActivityType() {
        return "Audio";
    }

    /**
     * Negative indices, such as RecyclerView's NO_POSITION, are ignored.
     */
    @Override
    public final void onItemClick(int index) {

        if ( index < 0 ) return;

        playTrack(index);

        getAnalyticsEvent();
        getString(R.string.Audio178002_activity_title);

        Analytics.logEvent("Audio", "Play", "Audio178002");
    }

    @Override
    protected final String getActivityTitle() {
        return getString(R.string.Audio178002_activity_title);
    }

    @Override
    protected final boolean checkAccess() {
        return adController.isEnabled(this, "none");
    }

    @Override
    protected final void setContentLayout() {
        setContentView(R.layout.audio_main);
    }

    @Override
    public final void refreshAds() {
        super.refreshAds();
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Request code 50 is the write-settings screen opened by requestWriteSettingsPermission. If
     * the permission is now granted and both pending fields are set, the flow continues with the
     * storage permission step; otherwise the pending request is dropped. Other codes pass straight
     * to the base class.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch ( requestCode ) {
            case 50:
                boolean canWriteSettings = canWriteSettings();
                if ( canWriteSettings ) {
                    if ( pendingPermissionCode != -1 && pendingTrackIndex != -1 ) {
                        requestStoragePermission(pendingPermissionCode, pendingTrackIndex);
                    }
                } else {
                    pendingPermissionCode = -1;
                    pendingTrackIndex = -1;
                }
                break;
            default:
                // Ignore
                break;
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Handles the control bar. Play hands the local playlist to the service and plays its current
     * index, or index 0 without a playlist. Pause and stop only send actions. Previous and next go
     * through the service when it plays this playlist; otherwise they only move the local current
     * index and redraw the list, without starting playback.
     */
    @Override
    public void onClick(View view) {
        if ( view != null ) {
            int id = view.getId();
            if ( id == R.id.play ) {
                if ( service != null ) {
                    service.setPlaylist(playlist);
                    service.startIndex = 0;
                    Intent intent = new Intent(service.getPlayAction(), null, this, service.getClass());
                    intent.putExtra("com.belnorex.bible.king.james.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.belnorex.bible.king.james.extra.PLAYER_TYPE", 0);
                    startService(intent);

                    getAnalyticsEvent();
                    getString(R.string.Audio178002_activity_title);

                    Analytics.logEvent("Audio", "Play", "Audio178002");
                }
            } else if ( id == R.id.pause ) {
                if ( service != null ) {
                    startService(new Intent(service.getPauseAction(), null, this, service.getClass()));
                }
            } else if ( id == R.id.stop ) {
                if ( service != null ) {
                    startService(new Intent(service.getStopAction(), null, this, service.getClass()));
                }
            } else if ( id == R.id.prev ) {
                // isPlayingThisPlaylist is true only with a non-null service, so service is
                // dereferenced in this branch without a further check.
                if ( isPlayingThisPlaylist() ) {
                    startService(new Intent(service.getPreviousAction(), null, this, service.getClass()));
                } else if ( playlist != null ) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if ( adapter != null ) adapter.notifyDataSetChanged();
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if ( id == R.id.next ) {
                if ( isPlayingThisPlaylist() ) {
                    startService(new Intent(service.getNextAction(), null, this, service.getClass()));
                } else if ( playlist != null ) {
                    playlist.next(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if ( adapter != null ) adapter.notifyDataSetChanged();
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if ( id == R.id.indicator_shuffle ) {
                // Shuffle toggles between SEQUENTIAL and SHUFFLE, reading the current mode from
                // preferences through getShuffleMode.
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                if ( shuffleMode == Playlist.ShuffleMode.SEQUENTIAL ) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if ( id == R.id.indicator_repeat ) {
                // Repeat cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF; for example, a tap
                // while on ONE_TRACK selects ALL_TRACKS and shows repeating_all_songs.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                switch ( repeatMode ) {
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;
                    default:
                        // Ignore
                        break;
                }
            }
        }
    }

    /**
     * Dispatches context actions. The item id is the list position and the group id is the action;
     * an id of -1 or an unknown group goes to the base class. Known groups return true even when
     * their guard stops the action.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {

        int position = item.getItemId();
        if ( position == -1 ) return super.onContextItemSelected(item);

        switch ( item.getGroupId() ) {
            case 1:
                // A sound request first needs WRITE_SETTINGS and then the storage permission; when
                // write settings are already allowed, the first step is skipped. The same code 1,
                // 2 or 3 is carried through both steps.
                if ( ringtoneEnabled ) {
                    if ( canWriteSettings() ) {
                        requestStoragePermission(1, position);
                    } else {
                        requestWriteSettingsPermission(1, position);
                    }
                }
                break;

            case 2:
                if ( notificationEnabled ) {
                    if ( canWriteSettings() ) {
                        requestStoragePermission(2, position);
                    } else {
                        requestWriteSettingsPermission(2, position);
                    }
                }
                break;

            case 3:
                if ( alarmEnabled ) {
                    if ( canWriteSettings() ) {
                        requestStoragePermission(3, position);
                    } else {
                        requestWriteSettingsPermission(3, position);
                    }
                }
                break;

            case 4:
                if ( shareEnabled ) {
                    Intent shareIntent = null;
                    if ( playlist != null ) {
                        // Shares the chosen row's description as plain text through ACTION_SEND.
                        AudioItem audioItem = playlist.getItem(position);
                        if ( audioItem != null ) {
                            String report = describeTrack(audioItem);
                            if ( report.length() == 0 ) {
                                report = AdGate.getTitle(this, selectedIndex);
                                report = getString(R.string.listening_to, report);
                            }
                            shareIntent = new Intent(android.content.Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, report);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if ( shareIntent != null ) {
                        startActivity(shareIntent);
                    }
                }
                break;

            // The item is stored before dialog 3 is shown, because onPrepareDialog(3) reads
            // pendingInfoItem to start the metadata task.
            case 6:
                if ( playlist != null ) {
                    AudioItem audioItem = playlist.getItem(position);
                    if ( audioItem != null ) {
                        pendingInfoItem = audioItem;
                        showDialog(3);
                    }
                }
                break;

            // Download then play. It builds a play intent for AudioService carrying the row index,
            // the playlist owner, the manager prefix, the title and a pending intent that reloads
            // the playlist file. Each PendingIntent gets a fresh IdGenerator number as its request
            // code, so two requests do not resolve to the same PendingIntent and reuse each
            // other's extras.
            case 11: {
                if ( playlist != null ) {
                    AudioItem audioItem = playlist.getItem(position);
                    if ( audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream() ) {

                        int notificationId = IdGenerator.next();
                        PendingIntent autoPlayIntent = null;
                        String uri = audioItem.uri;
                        Playlist thisPlaylist = playlist;
                        String title = audioItem.title;

                        Intent playThis = new Intent("com.belnorex.bible.king.james.audio.action.PLAY", null, this, AudioService.class);
                        playThis.putExtra("com.belnorex.bible.king.james.extra.TRACK_INDEX", position);
                        playThis.putExtra("com.belnorex.bible.king.james.extra.PLAYER_TYPE", 0);
                        if ( thisPlaylist != null ) playThis.putExtra("com.belnorex.bible.king.james.extra.PLAYLIST_ID", thisPlaylist.ownerClass);
                        String pref = Audio178002_PlaylistManager.getPrefix();
                        playThis.putExtra("com.belnorex.bible.king.james.extra.PLAYLIST_MANAGER_PREFIX", pref);
                        if ( title != null && !title.isEmpty() ) playThis.putExtra("com.belnorex.bible.king.james.extra.TITLE", title);
                        Intent playlistLoadIntent = Audio178002_PlaylistManager.createLoadIntent(this, "Audio178002_playlist.json");
                        PendingIntent pending = PendingIntent.getService(this, IdGenerator.next(), playlistLoadIntent, 0);
                        playThis.putExtra("com.belnorex.bible.king.james.extra.PLAYLIST_LOAD_INTENT", pending);

                        autoPlayIntent = PendingIntent.getService(this, notificationId, playThis, 0);
                        if ( autoPlayIntent != null ) {

                            // A bound cache service takes the download directly. Otherwise
                            // AudioCacheService is started with the DOWNLOAD action, the same uri
                            // and the autoplay pending intent.
                            if ( cacheService != null ) {
                                cacheService.startDownload(uri, false, true, autoPlayIntent);

                            } else {
                                Intent cache = new Intent("com.belnorex.bible.king.james.AudioCache.action.DOWNLOAD", null,
                                                          getApplicationContext(), AudioCacheService.class);
                                cache.putExtra("com.belnorex.bible.king.james.extra.FROM_URI", uri);
                                cache.putExtra("com.belnorex.bible.king.james.extra.AUTOPLAY", true);
                                cache.putExtra("com.belnorex.bible.king.james.extra.AUTOPLAY_INTENT", autoPlayIntent);
                                startService(cache);
                            }

                            getAnalyticsEvent();
                            getString(R.string.Audio178002_activity_title);

                            Analytics.logEvent("Audio", "Play", "Audio178002");

                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
            }
            break;

            // Download only: the same two paths as above, with autoplay off and no play intent.
            // Live streams and items that are not downloadable are skipped.
            case 12: {
                if ( playlist != null ) {
                    AudioItem audioItem = playlist.getItem(position);
                    if ( audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream() ) {
                        if ( cacheService == null ) {

                            Intent cache = new Intent("com.belnorex.bible.king.james.AudioCache.action.DOWNLOAD", null,
                                                      getApplicationContext(), AudioCacheService.class);
                            cache.putExtra("com.belnorex.bible.king.james.extra.FROM_URI", audioItem.uri);
                            cache.putExtra("com.belnorex.bible.king.james.extra.AUTOPLAY", false);
                            startService(cache);

                        } else {
                            cacheService.download(audioItem.uri);
                        }
                    }
                }
            }
            break;

            // Cancelling needs the bound cache service; without it nothing happens.
            case 13: {
                if ( playlist != null && cacheService != null ) {
                    AudioItem audioItem = playlist.getItem(position);
                    if ( audioItem != null ) {
                        cacheService.cancelDownload(audioItem.uri);
                    }
                }
            }
            break;

            // Both groups play the row, as a row tap does.
            case 14:
            case 15:
                playTrack(position);

                getAnalyticsEvent();
                getString(R.string.Audio178002_activity_title);

                Analytics.logEvent("Audio", "Play", "Audio178002");

                break;

            // Pause applies only when the service holds this playlist and the row is its current
            // track; other rows are ignored. startIndex and auto-resume are reset first, as in
            // playTrack.
            case 16: {
                boolean play = false;
                if ( service != null ) {
                    if ( playlist != null ) {
                        if ( playlist.isSamePlaylist(service.getPlaylist()) ) {
                            if ( playlist.isCurrentIndex(position) ) play = true;
                        }
                    }
                    if ( play ) {
                        service.startIndex = 0;
                        service.setAutoResume(false);
                        Intent intent = new Intent(service.getPauseAction(), null, this, service.getClass());
                        startService(intent);
                    }
                }
            }
            break;

            case 17: {
                boolean stop = false;
                if ( service != null ) {
                    if ( playlist != null ) {
                        if ( playlist.isSamePlaylist(service.getPlaylist()) ) {
                            if ( playlist.isCurrentIndex(position) ) stop = true;
                        }
                    }
                    if ( stop ) {
                        service.startIndex = 0;
                        service.setAutoResume(false);
                        Intent intent = new Intent(service.getStopAction(), null, this, service.getClass());
                        startService(intent);
                    }
                }
            }
            break;

            // Rewinds the service to 0 when the row is the current track of this playlist. With a
            // bound cache service, it also sets the row's stored size to 0. The list is redrawn if
            // either happened, and without a service nothing happens at all.
            case 18: {
                boolean clear = false;
                if ( service != null ) {
                    if ( playlist != null ) {
                        if ( playlist.isSamePlaylist(service.getPlaylist()) ) {
                            if ( playlist.isCurrentIndex(position) ) clear = true;
                        }
                    }
                    if ( clear ) {
                        service.startIndex = 0;
                        service.setAutoResume(false);
                        service.seekTo(0);
                    }

                    if ( playlist != null && cacheService != null ) {
                        if ( !clear ) clear = true;
                        cacheService.setItemSize(playlist.getUri(position), 0);
                    }
                }

                if ( clear ) {
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if ( adapter != null ) adapter.notifyDataSetChanged();
                }
            }
            break;

            // Deletes the row's cached file, either directly through the bound cache service or by
            // starting the service with the DELETE action.
            case 19: {
                if ( playlist != null ) {
                    AudioItem audioItem = playlist.getItem(position);
                    if ( audioItem != null ) {
                        if ( cacheService == null ) {

                            Intent cache = new Intent("com.belnorex.bible.king.james.AudioCache.action.DELETE", null,
                                                      getApplicationContext(), AudioCacheService.class);
                            cache.putExtra("com.belnorex.bible.king.james.extra.FROM_URI", audioItem.uri);
                            startService(cache);

                        } else {
                            cacheService.deleteItem(audioItem.uri);
                        }
                    }
                }
            }
            break;

            default:
                return super.onContextItemSelected(item);
        }
        return true;
    }

    /**
     * Sets up the screen in a fixed order. The control bar is inflated before its buttons are
     * looked up, and saved state is restored before the playlist decision reads showingTrackInfo.
     * The playlist is then either requested from the manager or built directly, and theme colours
     * are applied last, once every control view exists.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);
        setActivityTitle(R.string.Audio178002_activity_title);

        // The control bar lives in a ViewStub, and its buttons cannot be found until the stub is
        // inflated.
        ViewStub viewstub = (ViewStub) findViewById(R.id.music_controls);
        if ( viewstub != null ) {
            viewstub.setLayoutResource(R.layout.music_controls);
            viewstub.setInflatedId(View.NO_ID); // Do not use the stub's ID; the inflated view keeps its own ID
            View inflated = viewstub.inflate();
            if ( inflated == null ) viewstub.setVisibility(View.GONE);
        }

        if ( playButton == null ) playButton = (ImageButton) findViewById(R.id.play);
        if ( playButton != null ) playButton.setOnClickListener(this);

        if ( pauseButton == null ) pauseButton = (ImageButton) findViewById(R.id.pause);
        if ( pauseButton != null ) pauseButton.setOnClickListener(this);

        ImageButton prev = (ImageButton) findViewById(R.id.prev);
        if ( prev != null ) prev.setOnClickListener(this);

        ImageButton next = (ImageButton) findViewById(R.id.next);
        if ( next != null ) next.setOnClickListener(this);

        ImageButton shuffle = (ImageButton) findViewById(R.id.indicator_shuffle);
        if ( shuffle != null ) shuffle.setOnClickListener(this);

        ImageButton repeat = (ImageButton) findViewById(R.id.indicator_repeat);
        if ( repeat != null ) repeat.setOnClickListener(this);

        // refreshPlaylistView and restoreListPosition use the recycler and its layout manager, so
        // both are set up before any playlist is shown.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        boolean hasTrackInfo = false;
        if ( savedInstanceState != null ) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
            // A restored pending info item means dialog 3 is being recreated; it forces a max age
            // of 0 for the playlist load below.
            if ( pendingInfoItem != null ) hasTrackInfo = true;
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if ( statusText != null ) {
                // Restores the title text shown before recreation.
                setTrackTitle(statusText);
            }
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();
        // The AutoPlayTrack extra is read only on a fresh start, so recreating the activity does
        // not play the track again.
        if ( intent != null && savedInstanceState == null ) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        pendingAutoPlay = false;

        // When the manager is already loading or expanding, no second request is sent; the
        // receivers registered in onStart handle its result broadcast.
        if ( !Audio178002_PlaylistManager.isLoadingOrExpanding(this) ) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio178002_track_types, R.array.Audio178002_track_files);
            // An expandable playlist is loaded from the saved file, with the refresh action
            // offered. The max age is 0 while track info is shown or being fetched, and one day
            // otherwise.
            if ( playlistExpandable ) {
                needRefreshAction = true;
                long maxAge = ( showingTrackInfo || hasTrackInfo ? 0L : 86400000L );
                loadPlaylist(maxAge);
            } else {
                // A playlist that is not expandable is built in place from the four resource
                // arrays. It gets the id Audio178002/playlist_124, the saved shuffle and repeat
                // modes and this class as owner, and is shown at once.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.id = "Audio178002" + '/' + "playlist_" + "124";
                expander = expander.addTracks(this,
                                      R.array.Audio178002_track_files,
                                      R.array.Audio178002_track_titles,
                                      R.array.Audio178002_track_descriptions,
                                      R.array.Audio178002_track_types
                );
                expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
                expander.shuffleMode = getShuffleMode();
                expander.repeatMode = getRepeatMode();
                expander.ownerClass = getClass().getName();
                playlist = expander.build();
                refreshPlaylistView();
            }
        } else {
            // On a fresh start the expandable flag is still computed here so the refresh action
            // appears; after recreation the flag came from the saved state.
            if ( savedInstanceState == null ) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio178002_track_types, R.array.Audio178002_track_files);
                needRefreshAction = playlistExpandable;
            }
            // The spinner is shown only while the manager is expanding, not while it is loading.
            if ( Audio178002_PlaylistManager.isExpanding(this) ) {
                startRefreshSpinner();
            }
        }

        // Hardware volume keys adjust the music stream on this screen.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if ( display != null ) rotation = display.getRotation();

        // -1 takes the text colour from the toolbar theme.
        applyThemeColors(-1);
    }

    /**
     * Builds the two managed dialogs. Dialog 2 is the track info box; its view is kept in
     * trackInfoView for onPrepareDialog, and both OK and cancel clear showingTrackInfo so it is
     * not saved as open. Dialog 3 is an indeterminate progress dialog; cancelling it cancels the
     * metadata task and removes the dialog, so a later request builds a fresh one.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        switch ( id ) {
            case 2:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        showingTrackInfo = false;
                    }
                })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        showingTrackInfo = false;
                    }
                })
                        .create();
                break;

            case 3:
                final ProgressDialog d = new ProgressDialog(this);
                d.setMessage(getString(R.string.getting_track_info));
                d.setIndeterminate(true);
                d.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        if ( infoTask != null ) {
                            infoTask.cancel(true);
                            infoTask = null;
                            pendingInfoItem = null;
                            removeDialog(3);
                        }
                    }
                });
                dialog = d;
                break;

            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    /**
     * Inflates the options menu. Share is pinned to the action bar or removed, and refresh is kept
     * only when needRefreshAction is set. Keeping refreshItem lets the spinner methods reach it,
     * and a spinner requested before this point is started now from startProgressWhenReady.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        MenuInflater mi = getMenuInflater();
        mi.inflate(R.menu.audio_list_options_menu, menu);

        if ( shareInActionBar ) {
            MenuItem share = menu.findItem(R.id.share);
            if ( share != null ) {
                share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if ( share != null ) {
                    share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    share.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        if ( needRefreshAction ) {
            refreshItem = menu.findItem(R.id.refresh);
            boolean startRefresh = startProgressWhenReady;
            if ( startRefresh ) startRefreshSpinner();
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.createOptionsMenu(mi, menu);
    }

    /**
     * Cancels and drops the metadata task and clears the pending item and the service reference;
     * unbinding itself happens in onStop.
     */
    @Override
    public void onDestroy() {
        if ( infoTask != null ) {
            infoTask.cancel(true);
            infoTask = null;
        }
        pendingInfoItem = null;
        service = null;
        super.onDestroy();
    }

    /**
     * Options menu actions. handled stays false when the base class should also see the item,
     * including both shuffle items, which still change the mode first.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;

        switch ( item.getItemId() ) {
            case R.id.goto_current_track:
                // This entry always reports that there is no current track.
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;

            case R.id.refresh: {
                // The scroll position is saved before the playlist is rebuilt, so
                // refreshPlaylistView can restore it when PLAYLIST_EXPANDED arrives.
                saveListState();
                expandPlaylist();

                getAnalyticsEvent();
                getString(R.string.Audio178002_activity_title);

                Analytics.logEvent("Audio", "Refresh", "Audio178002");
                Analytics.logEvent("Audio", "Refresh", null);

                handled = true;
            }
            break;

            // Repeat items act only when a playlist exists; otherwise they fall through to the
            // base class.
            case R.id.repeat_mode_off:
                if ( playlist != null ) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_all:
                if ( playlist != null ) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_single:
                if ( playlist != null ) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;

            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;

            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;

            // Share text comes from the first source that yields one. That is the service's
            // now-playing text (unless it is no_track) plus a remote item's uri. Failing that, it
            // is describeTrack of this playlist's current item, and then the AdGate title; the
            // last two are wrapped in listening_to.
            case R.id.share: {
                String report = "";
                if ( service != null && service.hasTrack() ) {
                    String title = service.getNowPlayingText();
                    if ( title != null ) {
                        if ( title.length() > 0 && !title.equals(getString(R.string.no_track)) ) {
                            report = getString(R.string.listening_to, title);
                        }
                    }
                    AudioItem audioItem = service.getCurrentItem();
                    if ( audioItem != null && audioItem.isRemote() ) {
                        if ( report.length() > 0 ) {
                            report += " ";
                        }
                        report += audioItem.uri;
                    }
                } else if ( playlist != null && playlist.getCurrentIndex() != -1 ) {
                    report = describeTrack(playlist.getCurrentItem());
                }
                if ( report.length() == 0 ) {
                    report = AdGate.getTitle(this, selectedIndex);
                    report = getString(R.string.listening_to, report);
                }
                Intent shareIntent = new Intent(android.content.Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, report);
                startActivity(shareIntent);
                handled = true;
            }
            break;

            // Stop is sent whenever a service exists, and the item counts as handled even without
            // one.
            case R.id.stop:
                if ( service != null ) {
                    Intent stop = new Intent(service.getStopAction(), null, this, service.getClass());
                    startService(stop);
                }
                handled = true;
                break;
        }
        return handled || super.onOptionsItemSelected(item);
    }

    /**
     * Saves the list scroll position and playback index in the activity's own preferences each
     * time the screen leaves the foreground.
     */
    @Override
    public void onPause() {
        super.onPause();
        saveListState();
        retainingInstance = false;
    }

    /**
     * Fills a managed dialog just before it shows. In dialog 2, artist, album, year, stream status
     * and description each have a heading, a divider line and a text view that are shown together
     * when the text is non-empty and hidden together otherwise. The title always shows, falling
     * back to track_has_no_title. For dialog 3, it starts the metadata lookup for pendingInfoItem.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        View sv = null;
        View v = null;
        TextView tv = null;
        switch ( id ) {
            case 2:
                // Views are filled only while the info is marked as showing and the view exists.
                if ( showingTrackInfo && trackInfoView != null ) {

                    tv = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if ( tv != null ) {
                        String text = trackInfoTitle;
                        if ( text == null || text.length() == 0 ) text = getString(R.string.track_has_no_title);
                        tv.setText(text);
                    }

                    v = trackInfoView.findViewById(R.id.artist_heading);
                    sv = trackInfoView.findViewById(R.id.artist_line);
                    tv = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    String text = trackInfoArtist;
                    if ( text != null && text.length() > 0 ) {
                        if ( v != null ) v.setVisibility(TextView.VISIBLE);
                        if ( sv != null ) sv.setVisibility(TextView.VISIBLE);
                        if ( tv != null ) {
                            tv.setText(text);
                            tv.setVisibility(TextView.VISIBLE);
                        }
                    } else {
                        if ( v != null ) v.setVisibility(TextView.GONE);
                        if ( sv != null ) sv.setVisibility(TextView.GONE);
                        if ( tv != null ) tv.setVisibility(TextView.GONE);
                    }

                    v = trackInfoView.findViewById(R.id.album_heading);
                    sv = trackInfoView.findViewById(R.id.album_line);
                    tv = (TextView) trackInfoView.findViewById(R.id.album_text);
                    text = trackInfoAlbum;
                    if ( text != null && text.length() > 0 ) {
                        if ( v != null ) v.setVisibility(TextView.VISIBLE);
                        if ( sv != null ) sv.setVisibility(TextView.VISIBLE);
                        if ( tv != null ) {
                            tv.setText(text);
                            tv.setVisibility(TextView.VISIBLE);
                        }
                    } else {
                        if ( v != null ) v.setVisibility(TextView.GONE);
                        if ( sv != null ) sv.setVisibility(TextView.GONE);
                        if ( tv != null ) tv.setVisibility(TextView.GONE);
                    }

                    v = trackInfoView.findViewById(R.id.year_heading);
                    sv = trackInfoView.findViewById(R.id.year_line);
                    tv = (TextView) trackInfoView.findViewById(R.id.year_text);
                    text = trackInfoYear;
                    if ( text != null && text.length() > 0 ) {
                        if ( v != null ) v.setVisibility(TextView.VISIBLE);
                        if ( sv != null ) sv.setVisibility(TextView.VISIBLE);
                        if ( tv != null ) {
                            tv.setText(text);
                            tv.setVisibility(TextView.VISIBLE);
                        }
                    } else {
                        if ( v != null ) v.setVisibility(TextView.GONE);
                        if ( sv != null ) sv.setVisibility(TextView.GONE);
                        if ( tv != null ) tv.setVisibility(TextView.GONE);
                    }

                    v = trackInfoView.findViewById(R.id.shoutcast_heading);
                    sv = trackInfoView.findViewById(R.id.shoutcast_line);
                    tv = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    text = trackInfoShoutcast;
                    if ( text != null && text.length() > 0 ) {
                        if ( v != null ) v.setVisibility(TextView.VISIBLE);
                        if ( sv != null ) sv.setVisibility(TextView.VISIBLE);
                        if ( tv != null ) {
                            tv.setText(text);
                            tv.setVisibility(TextView.VISIBLE);
                        }
                    } else {
                        if ( v != null ) v.setVisibility(TextView.GONE);
                        if ( sv != null ) sv.setVisibility(TextView.GONE);
                        if ( tv != null ) tv.setVisibility(TextView.GONE);
                    }

                    v = trackInfoView.findViewById(R.id.description_heading);
                    sv = trackInfoView.findViewById(R.id.description_line);
                    tv = (TextView) trackInfoView.findViewById(R.id.description_text);
                    text = trackInfoDescription;
                    if ( text != null && text.length() > 0 ) {
                        if ( v != null ) v.setVisibility(TextView.VISIBLE);
                        if ( sv != null ) sv.setVisibility(TextView.VISIBLE);
                        if ( tv != null ) {
                            tv.setText(text);
                            tv.setVisibility(TextView.VISIBLE);

                            // The scroll is posted so it runs after the new text has been laid out
                            // and the content has its new height.
                            final ScrollView scroll = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if ( scroll != null ) {
                                scroll.post(new Runnable() {
                                    @Override
                                    public final void run() {
                                        scroll.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if ( v != null ) v.setVisibility(TextView.GONE);
                        if ( sv != null ) sv.setVisibility(TextView.GONE);
                        if ( tv != null ) tv.setVisibility(TextView.GONE);
                    }
                }
                break;

            case 3:
                // Chooses the lookup by item kind. A live stream queries stream metadata through
                // MetadataLoader, unless its uri is the last one that failed, in which case
                // title-only info is shown at once. An asset reads tags from an asset file
                // descriptor, and any other item reads tags from its uri with StreamInfoTask.
                final AudioItem audioItem = pendingInfoItem;
                if ( audioItem != null ) {
                    if ( audioItem.type.isLiveStream() ) {
                        if ( isNewBadHtml(audioItem.uri) ) {
                            pendingInfoItem = audioItem;

                            // Get the shoutcast metadata
                            infoTask = new MetadataLoader(new TrackInfoLoadCallback(this, audioItem));
                            ((MetadataLoader) infoTask).execute(audioItem.uri);

                        } else {
                            showTrackInfo(audioItem, TrackMetadata2.empty());
                        }
                    } else {
                        // Get the track info from ID tags
                        pendingInfoItem = audioItem;
                        MetadataCallback trackInfoReceiver = new MetadataResultCallback(this, audioItem);
                        if ( audioItem.isAsset() ) {
                            infoTask = new AssetInfoTask(trackInfoReceiver);
                            try {
                                String uri = audioItem.uri;
                                String folder = playlist != null ? playlist.folder : null;
                                String fileName = uri;
                                // Assets of a playlist with a folder are opened under that folder,
                                // so folder Audio and uri intro.mp3 open Audio/intro.mp3.
                                if ( folder != null && !"".equals(folder) ) fileName = folder + "/" + uri;

                                ((AssetInfoTask) infoTask).execute(getAssets().openFd(fileName));
                            } catch ( IOException e ) {
                                // When the asset cannot be opened, the task is dropped and the
                                // fallback runnable shows the title and description without tags.
                                e.printStackTrace();
                                infoTask = null;
                                pendingInfoItem = null;
                                if ( handler != null ) handler.post(new FallbackTrackInfoRunnable(this, audioItem));
                            }
                        } else {
                            infoTask = new StreamInfoTask(trackInfoReceiver);
                            ((StreamInfoTask) infoTask).execute(audioItem.uri);
                        }
                    }
                } else {
                    // With no pending item, an error toast replaces the progress dialog and the
                    // failure is logged.
                    if ( handler != null ) {
                        handler.post(new UnableTrackInfoRunnable(this));
                    }
                    Analytics.logEvent("Audio", "Show Track Info", "Error (AudioItem null)");
                }
            }
    }

    /**
     * Checks the shuffle and repeat submenu entries that match the current modes read from
     * preferences; a repeat mode not listed leaves the off entry checked.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem item = menu.findItem(R.id.shuffle_mode);
        if ( item != null ) {
            SubMenu shuffle = item.getSubMenu();
            if ( shuffle != null ) {
                Playlist.ShuffleMode mode = getShuffleMode();
                int shuffleId = ( mode == Playlist.ShuffleMode.SEQUENTIAL ?
                                  R.id.shuffle_mode_off : R.id.shuffle_mode_on );
                item = shuffle.findItem(shuffleId);
                if ( item != null ) item.setChecked(true);
            }
        }

        item = menu.findItem(R.id.repeat_mode);
        if ( item != null ) {
            SubMenu repeat = item.getSubMenu();
            if ( repeat != null ) {
                Playlist.RepeatMode rm = getRepeatMode();
                int id = R.id.repeat_mode_off;
                switch ( rm ) {
                    case OFF:
                        id = R.id.repeat_mode_off;
                        break;
                    case ONE_TRACK:
                        id = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        id = R.id.repeat_mode_all;
                        break;
                }
                item = repeat.findItem(id);
                if ( item != null ) item.setChecked(true);
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * System answer to the storage request. Codes 1, 2 and 3 start the matching sound type for
     * pendingTrackIndex when the first result is granted, and a denial does nothing. The pending
     * fields are cleared afterwards in every case, including codes passed to the base class.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                           int[] grantResults) {
        switch ( requestCode ) {
            case 1: {
                if ( grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED ) {
                    startSetRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
            }
            break;
            case 2: {
                if ( grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED ) {
                    startSetRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
            }
            break;
            case 3: {
                if ( grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED ) {
                    startSetRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
            }
            break;
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            }
            break;
        }

        pendingPermissionCode = -1;
        pendingTrackIndex = -1;
    }

    /**
     * When the screen returns from the background with an expandable playlist, the manager's saved
     * status decides the next step. EXPANDED starts a new expansion, SAVED reloads the file with a
     * one-day max age, and any other status changes nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if ( playlistExpandable ) {
            AdManager.refresh();
            PlaylistStatus status = Audio178002_PlaylistManager.readStatus(this);
            if ( status == PlaylistStatus.EXPANDED ) {
                expandPlaylist();
            } else if ( status == PlaylistStatus.SAVED ) {
                long maxAge = 86400000L;
                loadPlaylist(maxAge);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Saves the track info state. The dialog's scroll offset is read from the live scroll view
     * only while the dialog shows; otherwise no offset is written, and restoring falls back to 0.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if ( pendingInfoItem != null ) outState.putParcelable("GettingTrackInfo", pendingInfoItem);
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        if ( showingTrackInfo && trackInfoView != null ) {
            View v = trackInfoView.findViewById(R.id.scrollview);
            if ( v != null ) {
                trackInfoScrollY = v.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }

        // Track info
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

    /**
     * Connects the screen to its services while it is visible. It reads the player type and binds
     * AudioService with the START action unless a bind is pending or done. It then binds the cache
     * service and registers the audio, ringtone and playlist receivers. If the service has not
     * connected yet, updatePlaybackUi shows the idle state, and onServiceConnected refreshes it.
     */
    @Override
    public void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        if ( !serviceBound && !bindRequested ) {
            // Bind to the audio service
            bindRequested = true;
            Intent start = new Intent("com.belnorex.bible.king.james.audio.action.START", null, this, AudioService.class);
            start.putExtra("com.belnorex.bible.king.james.extra.PLAYER_TYPE", 0);
            bindService(start, audioConnection, Context.BIND_AUTO_CREATE);
        }
        if ( !cacheBound ) {
            bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }

        if ( audioReceiver == null ) {
            IntentFilter filter = new IntentFilter("com.belnorex.bible.king.james.broadcast.STATE_CHANGED");
            filter.addAction("com.belnorex.bible.king.james.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.belnorex.bible.king.james.broadcast.POSITION_CHANGED");
            filter.addAction("com.belnorex.bible.king.james.broadcast.TRACK_CHANGED");
            filter.addAction("com.belnorex.bible.king.james.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if ( audioReceiver != null ) {
                broadcastManager.registerReceiver(audioReceiver, filter);
            }
        }

        if ( ringtoneReceiver == null ) {
            IntentFilter filter = new IntentFilter("com.belnorex.bible.king.james.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.belnorex.bible.king.james.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if ( ringtoneReceiver != null ) {
                broadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }

        if ( playlistReceiver == null ) {
            IntentFilter intentFilter = new IntentFilter("com.belnorex.bible.king.james.Audio178002.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.belnorex.bible.king.james.Audio178002.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.belnorex.bible.king.james.Audio178002.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.belnorex.bible.king.james.Audio178002.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.belnorex.bible.king.james.Audio178002.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if ( playlistReceiver != null ) {
                broadcastManager.registerReceiver(playlistReceiver, intentFilter);
            }
        }

        updatePlaybackUi();
    }

    /**
     * Undoes onStart. It saves an expandable playlist unless the manager is already saving or
     * expanding, cancels the cache sync, unbinds both services, unregisters the receivers and
     * stops the blink. The title and seek bar views are dropped so they are looked up again after
     * the next start, and any spinner state is cleared.
     */
    @Override
    public void onStop() {
        super.onStop();

        if ( playlistExpandable && !Audio178002_PlaylistManager.isSavingOrExpanding(this) ) {
            savePlaylist();
        }

        if ( cacheTask != null ) {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        if ( serviceBound || bindRequested ) {
            unbindService(audioConnection);
            serviceBound = false;
            bindRequested = false;
        }
        if ( cacheBound ) {
            unbindService(cacheConnection);
            cacheBound = false;
        }

        if ( audioReceiver != null ) {
            broadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }

        if ( ringtoneReceiver != null ) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if ( playlistReceiver != null ) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        stopBlinking();
        trackTitle = null;
        seekBar = null;

        stopRefreshSpinner();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Points the adapter at the current playlist, creating the adapter on first use, and restores
     * the saved scroll position. With a service, an auto-play request plays only when the service
     * is stopped, or paused on another playlist, so a paused track of this playlist is not
     * restarted. A requested index is cleared even if it did not play; without a service the
     * request waits for onServiceConnected.
     */
    private void refreshPlaylistView() {
        if ( recyclerView == null ) return;

        if ( recyclerView.getAdapter() == null ) {
            recyclerView.setAdapter(new AudioListAdapter(this, this, this, playlist, R.layout.audio_list_row_audio178002));
        } else {
            AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
            if ( adapter != null ) adapter.setPlaylist(playlist);
        }

        restoreListPosition();

        // Auto-play the requested track when the service is idle
        if ( playlist != null ) {
            if ( service != null ) {
                if ( autoPlayTrack >= 0 ) {
                    boolean same = playlist.isSamePlaylist(service.getPlaylist());
                    if ( service.isStopped() || ( service.isPaused() && !same ) ) {
                        playTrack(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                } else if ( pendingAutoPlay ) {
                    boolean same = playlist.isSamePlaylist(service.getPlaylist());
                    if ( service.isStopped() || ( service.isPaused() && !same ) ) {
                        playTrack(0);
                    }
                } else {
                    return;
                }
                pendingAutoPlay = false;
            }
        }
    }

    /**
     * Carries the service's current track over to a newly loaded playlist before that playlist
     * replaces the one the service holds. The index comes from the service's playlist when its
     * item still equals the service's current item; otherwise the new playlist is searched by item
     * and then by uri. The player state is copied and the new playlist goes to the service. A
     * service playlist that neither matches the old one nor is the same as the new one is left
     * alone.
     */
    private void attachPlaylistToService(Playlist newPlaylist) {
        if ( service != null && newPlaylist != null ) {
            Playlist servicePlaylist = service.getPlaylist();
            if ( servicePlaylist != null ) {
                Playlist.prepare();
                if ( !servicePlaylist.matches(playlist) ) {
                    if ( !servicePlaylist.isSamePlaylist(newPlaylist) ) return;
                    // Keep the track the service is on selected in the new playlist
                    int index = servicePlaylist.getCurrentIndex();
                    if ( index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), service.getCurrentItem()) ) {
                        AudioItem current = service.getCurrentItem();
                        if ( current != null ) {
                            index = newPlaylist.indexOf(current);
                            if ( index == -1 ) index = newPlaylist.indexOfUri(current.uri);
                        } else {
                            index = -1;
                        }
                    }
                    if ( newPlaylist.isValidIndex(index) ) newPlaylist.setCurrentIndex(index);
                }
                newPlaylist.playerState = service.getState();
            }
            service.setPlaylist(newPlaylist);
            service.startIndex = 0;
        }
    }

    /**
     * Adopts the bound AudioService and refreshes the controls, starting the blink if a track of
     * this playlist is paused. It then settles which playlist both sides use. An empty service
     * gets this playlist, and a service already on the same playlist makes this screen and its
     * adapter switch to the service's instance. A waiting auto-play is served, and the indicators
     * are redrawn.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            // The service comes from the binder's serviceRef, and the code below tests the result
            // for null before using it.
            Audio178002.this.service = (AudioService) ((ServiceBinder) service).serviceRef.get();
            serviceBound = true;

            updatePlaybackUi();

            if ( Audio178002.this.service != null && isPlayingThisPlaylist() ) {
                if ( Audio178002.this.service.getState() == AudioService.PlaybackState.Paused ) {
                    if ( blinkTimer != null ) blinkTimer.start();
                }
            }

            Playlist servicePlaylist = null;
            if ( playlist != null && Audio178002.this.service != null ) {
                servicePlaylist = Audio178002.this.service.getPlaylist();
                if ( servicePlaylist == null || servicePlaylist.size() == 0 ) {
                    Audio178002.this.service.setPlaylist(playlist);
                    Audio178002.this.service.startIndex = 0;
                    Audio178002.this.service.setAutoResume(false);
                } else if ( playlist.isSamePlaylist(servicePlaylist) ) {
                    playlist = servicePlaylist;
                    Audio178002.this.service.startIndex = 0;
                    Audio178002.this.service.setAutoResume(false);
                    AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
                    if ( adapter != null ) adapter.setPlaylist(servicePlaylist);
                }

                if ( autoPlayTrack >= 0 ) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    pendingAutoPlay = false;
                } else if ( pendingAutoPlay ) {
                    playTrack(0);
                    pendingAutoPlay = false;
                }
            }

            // Refresh the shuffle and repeat indicators
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // Only the flag changes; the service reference stays set until onDestroy.
            serviceBound = false;
        }
    };

    /**
     * Adopts the bound cache service and points it at audio_cache.dat. It merges
     * Audio178002_cache.dat into that file and deletes it, then starts a CacheSyncTask to
     * reconcile the list's cache states.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName service, IBinder binder) {
            cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            cacheBound = true;
            cacheService.setCurrentFile("audio_cache.dat");
            cacheService.mergeAndDelete("Audio178002_cache.dat");
            cacheTask = new CacheSyncTask();
            cacheTask.activity = Audio178002.this;
            cacheTask.execute();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            infoHolder = null;
        }
    };

    /**
     * Shuffle and repeat modes live in this named preferences file, separate from the activity's
     * own preferences that hold the list position.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.belnorex.bible.king.james.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Resolves the repeat mode. loadRepeatPref falls back to OFF when nothing is stored and
     * returns null only when getPrefs returns null, so the playlist, service and OFF fallbacks
     * apply only in that case.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode mode = loadRepeatPref();
        if ( mode == null ) {
            if ( playlist != null ) {
                mode = playlist.repeatMode;
            } else if ( service != null ) {
                mode = service.getRepeatMode();
            } else {
                mode = Playlist.RepeatMode.OFF;
            }
        }
        return mode;
    }

    /**
     * Same resolution for shuffle: the stored preference wins, with SEQUENTIAL as the stored
     * default.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode mode = loadShufflePref();
        if ( mode == null ) {
            if ( playlist != null ) {
                mode = playlist.shuffleMode;
            } else if ( service != null ) {
                mode = service.getShuffleMode();
            } else {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return mode;
    }

    /**
     * Reads REPEAT_MODE, defaulting to OFF; valueOf throws IllegalArgumentException if the stored
     * text is not a RepeatMode name.
     */
    private Playlist.RepeatMode loadRepeatPref() {
        Playlist.RepeatMode mode = null;
        SharedPreferences p = getPrefs();
        if ( p != null ) {
            String s = p.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
            mode = Playlist.RepeatMode.valueOf(s);
        }
        return mode;
    }

    /**
     * Reads PLAYLIST_MODE with SEQUENTIAL as the default; an unknown stored name throws from
     * valueOf.
     */
    private Playlist.ShuffleMode loadShufflePref() {
        Playlist.ShuffleMode mode = null;
        SharedPreferences p = getPrefs();
        if ( p != null ) {
            String s = p.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
            mode = Playlist.ShuffleMode.valueOf(s);
        }
        return mode;
    }

    /**
     * Scrolls to the row saved by saveListState, or to row 0 when nothing was saved.
     */
    private void restoreListPosition() {
        SharedPreferences p = getPreferences(0);
        if ( p != null ) {
            int listIndex = p.getInt("listIndex", 0);
            if ( layoutManager != null ) layoutManager.scrollToPosition(listIndex);
        }
    }

    /**
     * Stores the first fully visible row, or 0 when the layout manager reports -1 because no row
     * is fully visible. It also stores the playlist's player state name and current index in the
     * activity's own preferences.
     */
    private void saveListState() {

        if ( layoutManager != null ) {

            int firstVisible = layoutManager.findFirstCompletelyVisibleItemPosition();
            if ( firstVisible == -1 ) {
                firstVisible = 0;
            }

            SharedPreferences p = getPreferences(0);
            if ( p != null ) {
                SharedPreferences.Editor editor = p.edit();
                if ( editor != null ) {
                    editor.putInt("listIndex", firstVisible);
                    if ( playlist != null ) {
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * True when the service holds a playlist that isSamePlaylist matches with this one; controls
     * and broadcast handling use it to leave alone a service that is busy with another playlist.
     */
    private boolean isPlayingThisPlaylist() {
        return ( service != null
                 && playlist != null
                 && playlist.isSamePlaylist(service.getPlaylist())
        );
    }

    /**
     * From API 23, Settings.System.canWrite reports whether the user has allowed this app to
     * change system settings.
     */
    private boolean canWriteSettings() {
        boolean canWrite;
        if ( Build.VERSION.SDK_INT >= 23 ) {
            canWrite = android.provider.Settings.System.canWrite(this);
        } else {
            // below M, permission is taken care of during install
            canWrite = true;
        }
        return canWrite;
    }

    /**
     * Ignores null or empty messages; the single toast is created on first use, and its text is
     * replaced each time.
     */
    private void showToast(String message) {
        if ( message != null && message.length() > 0 ) {
            if ( toast == null ) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if ( toast != null ) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * A device counts as having telephony unless a TelephonyManager exists and reports
     * PHONE_TYPE_NONE, so a missing manager counts as telephony.
     */
    private boolean hasTelephony() {
        TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return ( tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE );
    }

    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Lower-cases the activity type to build audio_event.
     */
    private static String getAnalyticsEvent() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Asks the manager to rebuild the playlist from the four resource arrays. An expander with the
     * same id, modes and owner is handed over through the static setter, and the array ids and
     * file name travel in the intent. SAVE_AFTER_EXPANDING makes the manager write the file, and
     * the PLAYLIST_EXPANDED handler, unlike the loaded one, does not save. The spinner runs until
     * PLAYLIST_EXPANDED or an ERROR_EXPANDING status arrives.
     */
    private void expandPlaylist() {

        Intent intent = new Intent("com.belnorex.bible.king.james.Audio178002.PlaylistManager.action.EXPAND",
                                   null, getApplicationContext(), Audio178002_PlaylistManager.class);

        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.id = "Audio178002" + '/' + "playlist_" + "124";
        expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.ownerClass = getClass().getName();

        Audio178002_PlaylistManager.setCurrentPlaylist(expander.build());

        intent.putExtra("com.belnorex.bible.king.james.PlaylistManager.extra.FILES_RES_ID", R.array.Audio178002_track_files);
        intent.putExtra("com.belnorex.bible.king.james.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio178002_track_titles);
        intent.putExtra("com.belnorex.bible.king.james.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio178002_track_descriptions);
        intent.putExtra("com.belnorex.bible.king.james.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio178002_track_types);

        intent.putExtra("com.belnorex.bible.king.james.PlaylistManager.extra.FILENAME", "Audio178002_playlist.json");
        intent.putExtra("com.belnorex.bible.king.james.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(intent);
        startRefreshSpinner();
    }

    /**
     * Reconciles the cache service's record for each playlist item with the files on disk and with
     * the service's playback. It runs off the UI thread and returns whether any record changed,
     * and onPostExecute then redraws the list. The activity field is set before execute, as
     * cacheConnection does.
     */
    final class CacheSyncTask extends AsyncTask {

        Audio178002 activity;

        @Override
        protected final Object doInBackground(Object[] args) {
            // The service is read once, so the whole loop works with one reference.
            AudioService service = activity.service;
            boolean updated = false;
            if ( activity.playlist != null ) {
                if ( activity.cacheService != null ) {

                    boolean useCache = CacheSettings.isCacheEnabled();
                    boolean autoDownload = CacheSettings.isAutoDownloadEnabled();

                    if ( service != null ) {
                        boolean isCurrent = activity.playlist.isSamePlaylist(service.getPlaylist());
                        // When the service plays another playlist, each item is compared with
                        // AudioItem.empty() instead of the service's item, and the false isCurrent
                        // also keeps the final state copy from running.
                        AudioItem playing = null;
                        if ( isCurrent ) playing = service.getCurrentItem();
                        else playing = AudioItem.empty();
                        int size = activity.playlist.size();
                        // The loop checks isCancelled on every item, so onStop's cancel ends it
                        // early.
                        for (int i = 0; i < size && !isCancelled(); i += 1) {
                            AudioItem item = activity.playlist.getItem(i);
                            if ( item != null ) {
                                String uri = item.uri;
                                boolean syncCurrent = item.isSameAs(playing);
                                if ( activity.cacheService.isAvailable(uri) ) {
                                    CacheItem cacheItem = activity.cacheService.getItem(uri);
                                    // A cached entry stays flagged only when caching is enabled
                                    // and its file still exists at the service's path; otherwise
                                    // the flag is cleared.
                                    if ( cacheItem.cached ) {
                                        boolean keepPinned = false;
                                        if ( useCache ) {
                                            if ( activity.cacheService != null ) {
                                                if ( cacheItem.fileName != null && cacheItem.fileName.length() > 0 ) {
                                                    File file = new File(activity.cacheService.getFilePath(cacheItem.fileName));
                                                    if ( file.exists() ) keepPinned = true;
                                                }
                                            }
                                        }
                                        if ( !keepPinned ) {
                                            activity.cacheService.setItemFlag(uri, false);
                                            updated = true;
                                        }
                                    } else if ( cacheItem.state == CacheItem.CacheState.DOWNLOADED ) {
                                        boolean downloaded = false;
                                        if ( useCache ) {
                                            if ( activity.cacheService != null ) {
                                                if ( cacheItem.fileName != null && cacheItem.fileName.length() > 0 ) {
                                                    File file = new File(activity.cacheService.getFilePath(cacheItem.fileName));
                                                    if ( file.exists() ) downloaded = true;
                                                }
                                            }
                                        }
                                        if ( downloaded ) {
                                            activity.cacheService.setItemFlag(uri, true);
                                        } else {
                                            activity.cacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                        }
                                        updated = true;
                                    }

                                    CacheItem.CacheState state = cacheItem.state;
                                    // With auto download on, QUEUED items that are downloadable
                                    // and not live are started. A PLAYING or STREAMING mark on any
                                    // item that is not the service's current item of this playlist
                                    // is reset to STOPPED.
                                    if ( autoDownload && state == CacheItem.CacheState.QUEUED ) {
                                        if ( item.isDownloadable() && !item.type.isLiveStream() ) {
                                            activity.cacheService.download(item.uri);
                                        }
                                    } else if ( state == CacheItem.CacheState.PLAYING
                                                || state == CacheItem.CacheState.STREAMING ) {
                                        if ( !isCurrent || !syncCurrent ) {
                                            activity.cacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
                                            updated = true;
                                        }
                                    }
                                }
                                // The service's current item gets its live state copied: STREAMING
                                // or PLAYING while playing, depending on isStreaming, and PAUSED
                                // while paused. A stopped service leaves the record unchanged.
                                if ( isCurrent && syncCurrent ) {
                                    if ( service.isPlaying() ) {
                                        if ( service.isStreaming() ) {
                                            activity.cacheService.setItemStatus(uri, CacheItem.CacheState.STREAMING);
                                        } else {
                                            activity.cacheService.setItemStatus(uri, CacheItem.CacheState.PLAYING);
                                        }
                                        updated = true;
                                    } else if ( service.isPaused() ) {
                                        activity.cacheService.setItemStatus(uri, CacheItem.CacheState.PAUSED);
                                        updated = true;
                                    }
                                }
                            }
                        }
                    } else {
                        // Without a service, only the cached and DOWNLOADED checks run. continue
                        // skips items whose flag is kept or whose state needs no check, so updated
                        // is set only after a real change.
                        int size = activity.playlist.size();
                        for (int i = 0; i < size && !isCancelled(); i += 1) {
                            AudioItem item = activity.playlist.getItem(i);
                            if ( item != null ) {
                                String uri = item.uri;
                                if ( activity.cacheService.isAvailable(uri) ) {
                                    CacheItem cacheItem = activity.cacheService.getItem(uri);
                                    if ( cacheItem.cached ) {
                                        boolean keepPinned = false;
                                        if ( useCache ) {
                                            if ( activity.cacheService != null ) {
                                                if ( cacheItem.fileName != null && cacheItem.fileName.length() > 0 ) {
                                                    File file = new File(activity.cacheService.getFilePath(cacheItem.fileName));
                                                    if ( file.exists() ) keepPinned = true;
                                                }
                                            }
                                        }
                                        if ( !keepPinned ) {
                                            activity.cacheService.setItemFlag(uri, false);
                                        } else {
                                            continue;
                                        }
                                    } else if ( cacheItem.state == CacheItem.CacheState.DOWNLOADED ) {
                                        boolean downloaded = false;
                                        if ( useCache ) {
                                            if ( activity.cacheService != null ) {
                                                if ( cacheItem.fileName != null && cacheItem.fileName.length() > 0 ) {
                                                    File file = new File(activity.cacheService.getFilePath(cacheItem.fileName));
                                                    if ( file.exists() ) downloaded = true;
                                                }
                                            }
                                        }
                                        if ( downloaded ) {
                                            activity.cacheService.setItemFlag(uri, true);
                                        } else {
                                            activity.cacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                        }
                                    } else {
                                        continue;
                                    }
                                    updated = true;
                                }
                            }
                        }
                    }
                }
            }

            return updated;
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object obj) {
            // The result is the boxed flag from doInBackground; a cancelled task or an unchanged
            // cache leaves the list alone.
            Boolean b = (Boolean) obj;
            if ( !isCancelled() && b ) {
                if ( activity.recyclerView != null ) {
                    RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                    if ( adapter != null ) adapter.notifyDataSetChanged();
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Ignores every broadcast while the service is not on this playlist, so playback of
            // another playlist does not disturb these controls.
            String action = intent.getAction();

            if ( !isPlayingThisPlaylist() ) return;

            if ( "com.belnorex.bible.king.james.broadcast.STATE_CHANGED".equals(action) ) {
                // The state arrives as a PlaybackState name; valueOf throws if it is missing or is
                // not a known name.
                String stateString = intent.getStringExtra("com.belnorex.bible.king.james.extra.STATE");
                intent.getIntExtra("com.belnorex.bible.king.james.extra.PLAYER_TYPE", 0);
                switch ( AudioService.PlaybackState.valueOf(stateString) ) {

                    // Stopped resets the seek bar and time, shows play, stops the blink and blanks
                    // the title unless it already shows no_track.
                    case Stopped:
                        if ( seekBar == null ) seekBar = (SeekBar) findViewById(R.id.seekbar);
                        if ( seekBar != null ) seekBar.setProgress(0);
                        setTimeCurrent("0:00");
                        updatePlayPauseButtons(false);
                        stopBlinking();
                        if ( statusText != null && !statusText.equals(getString(R.string.no_track)) ) {
                            setTrackTitle("");
                        }
                        break;

                    // Preparing already shows the pause button, takes the title from the service
                    // and zeroes the seek bar and time.
                    case Preparing:
                        if ( service != null ) {
                            setTrackTitle(service.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        if ( seekBar != null ) seekBar.setProgress(0);
                        setTimeCurrent("0:00");
                        break;

                    // Playing rebuilds the whole playback area, which also restarts the one-second
                    // progress loop.
                    case Playing:
                        updatePlaybackUi();
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        break;

                    // Paused shows play and starts blinking the frozen time.
                    case Paused:
                        updatePlayPauseButtons(false);
                        if ( blinkTimer != null ) blinkTimer.start();
                        break;

                    default:
                        // Ignore
                        break;
                }

                // Refresh the view
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if ( adapter != null ) adapter.notifyDataSetChanged();
            } else if ( "com.belnorex.bible.king.james.broadcast.POSITION_CHANGED".equals(action) ) {
                // Position updates apply only once the seek bar has been looked up.
                if ( seekBar != null ) {
                    int seekPosition = intent.getIntExtra("com.belnorex.bible.king.james.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    setTimeCurrent(TimeFormatter.format(seekPosition));
                }
            } else if ( "com.belnorex.bible.king.james.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action) ) {
                String nowPlaying = intent.getStringExtra("com.belnorex.bible.king.james.extra.NOW_PLAYING_TEXT");
                // An empty text shows no_track. A non-empty text that arrives after playback has
                // stopped clears the title to empty instead, unless the title already shows
                // no_track.
                if ( nowPlaying == null || nowPlaying.length() == 0 ) {
                    nowPlaying = getString(R.string.no_track);
                } else if ( service != null
                            && service.getState() == AudioService.PlaybackState.Stopped
                            && statusText != null
                            && !statusText.equals(getString(R.string.no_track))
                ) {
                    // Clear the text once playback has stopped
                    nowPlaying = "";
                }
                setTrackTitle(nowPlaying);
            } else if ( !"com.belnorex.bible.king.james.broadcast.TRACK_CHANGED".equals(action)
                        && "com.belnorex.bible.king.james.broadcast.ERROR".equals(action) ) {
                // An ERROR broadcast shows its message in place of the title; TRACK_CHANGED
                // changes nothing.
                String error = intent.getStringExtra("com.belnorex.bible.king.james.extra.ERROR_MESSAGE");
                if ( error != null ) setTrackTitle(error);
            }
        }
    }

    /**
     * Applies manager broadcasts. A loaded or expanded playlist replaces the local one with the
     * saved repeat and shuffle modes applied, its position is carried over to the service, and the
     * list and indicators are redrawn. A file that could not be loaded triggers expansion, and an
     * expansion error stops the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ( "com.belnorex.bible.king.james.Audio178002.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action) ) {

                // Decided before the playlist is replaced: the service takes the new playlist only
                // if it had none or held this screen's old one, so another screen's playlist is
                // not displaced.
                boolean attachService = false;
                if ( service != null ) {
                    Playlist servicePlaylist = null;
                    servicePlaylist = service.getPlaylist();
                    if ( servicePlaylist == null || servicePlaylist.isSamePlaylist(playlist) ) {
                        attachService = true;
                    }
                }

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist intentPlaylist = Audio178002_PlaylistManager.getCurrentPlaylist();
                if ( intentPlaylist != null ) {
                    playlist = intentPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    attachPlaylistToService(playlist);
                    refreshPlaylistView();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    // The loaded playlist is written back with the current modes.
                    savePlaylist();

                    if ( attachService ) {
                        service.setPlaylist(playlist);
                        service.startIndex = 0;
                    }

                    // Controls are rebuilt after the service has the new playlist, and a paused
                    // track of this playlist blinks again.
                    updatePlaybackUi();

                    if ( service != null && isPlayingThisPlaylist() ) {
                        if ( service.getState() == AudioService.PlaybackState.Paused ) {
                            if ( blinkTimer != null ) blinkTimer.start();
                        }
                    }
                }

            } else if ( "com.belnorex.bible.king.james.Audio178002.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action) ) {
                // No usable saved file, so the playlist is built from resources instead.
                expandPlaylist();
            } else if ( "com.belnorex.bible.king.james.Audio178002.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action) ) {

                boolean attachService = false;
                if ( service != null ) {
                    Playlist servicePlaylist = null;
                    servicePlaylist = service.getPlaylist();
                    if ( servicePlaylist == null || servicePlaylist.isSamePlaylist(playlist) ) {
                        attachService = true;
                    }
                }

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist intentPlaylist = Audio178002_PlaylistManager.getCurrentPlaylist();
                if ( intentPlaylist != null ) {

                    playlist = intentPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    attachPlaylistToService(playlist);
                    refreshPlaylistView();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    if ( attachService ) {
                        service.setPlaylist(playlist);
                        service.startIndex = 0;
                    }
                }

                // The spinner stops even when the manager gave no playlist.
                stopRefreshSpinner();

            } else if ( !"com.belnorex.bible.king.james.Audio178002.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                        && "com.belnorex.bible.king.james.Audio178002.PlaylistManager.broadcast.ERROR".equals(action) ) {
                // The status is a PlaylistStatus name, and valueOf throws on an unknown one. Only
                // ERROR_EXPANDING has an effect, and PLAYLIST_SAVED is not acted on.
                String sStatus = intent.getStringExtra("com.belnorex.bible.king.james.PlaylistManager.extra.STATUS");
                if ( sStatus != null ) {
                    PlaylistStatus status = PlaylistStatus.valueOf(sStatus);
                    switch ( status ) {

                        case ERROR_EXPANDING:
                            stopRefreshSpinner();
                            break;

                        default:
                            // Ignore
                            break;
                    }
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ( !"com.belnorex.bible.king.james.SetRingtoneService.RINGTONE_SET".equals(action) ) {
                "com.belnorex.bible.king.james.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Callback for the stream metadata task of a track.
     */
    static final class TrackInfoLoadCallback implements MetadataLoader.ResultListener 
    {
        final Audio178002 owner;
        final AudioItem track;

        TrackInfoLoadCallback(Audio178002 owner, AudioItem track) 
        {
            this.owner = owner;
            this.track = track;
        }

        /**
         * Called when the track metadata have been loaded.
         */
        @Override
        public final void onResult(TrackMetadata2 metadata) 
        {
            owner.showTrackInfo(track, metadata);
        }

        /**
         * Called when the loading task had a problem.
         */
        @Override
        public final void onError(String str, int error) 
        {
            // Only these two codes keep the stream's uri in lastBadHtml. Every other error is
            // dropped.
            if (error == -3 || error == -1)
            {
                owner.lastBadHtml = track.uri;
            }
        }
    }

    /**
     * Shows the track info dialog once the track metadata have been read.
     */
    static final class MetadataResultCallback implements MetadataCallback 
    {
        final Audio178002 owner;
        final AudioItem track;

        MetadataResultCallback(Audio178002 owner, AudioItem track) 
        {
            this.owner = owner;
            this.track = track;
        }

        /**
         * Called when track metadata have been loaded.
         */
        @Override
        public final void onMetadata(TrackMetadata metadata) 
        {
            // Dismisses the progress dialog, clears the task, fills the dialog fields and resets
            // the scroll. It then removes dialog 2 before showing it, so onCreateDialog builds a
            // new view for onPrepareDialog to fill. The title always comes from the playlist item
            // rather than from the tags.
            owner.removeDialog(3);
            owner.resetTrackInfo();
            owner.trackInfoTitle = track.title;
            // Null metadata leaves artist, album and year empty, which hides those sections in the
            // dialog.
            if (metadata != null) 
            {
                owner.trackInfoArtist = metadata.artist;
                owner.trackInfoAlbum = metadata.album;
                owner.trackInfoYear = metadata.year;
            } 
            else 
            {
                owner.trackInfoArtist = "";
                owner.trackInfoAlbum = "";
                owner.trackInfoYear = "";
            }
            // Tag results carry no stream status block, so that section is hidden.
            owner.trackInfoShoutcast = "";
            owner.trackInfoDescription = track.description;
            owner.refreshTrackInfo();
            owner.showingTrackInfo = true;
            owner.removeTrackInfoDialog();
            owner.showDialog(2);
            Analytics.trackEvent("Audio", "Show Track Info", "MediaMetadata");
        }
    }

    /**
     * The fallback Runnable object used when track metadata is not available
     */
    static final class FallbackTrackInfoRunnable implements Runnable
    {
        final Audio178002 owner;
        final AudioItem track;

        FallbackTrackInfoRunnable(Audio178002 owner, AudioItem track) 
        {
            this.owner = owner;
            this.track = track;
        }

        /**
         * Shows the track info dialog without metadata.
         */
        @Override
        public final void run() 
        {
            // Posted when the asset file could not be opened; it shows the title and description
            // only, so the user still gets an info box.
            owner.removeDialog(3);
            owner.resetTrackInfo();
            owner.removeTrackInfoDialog();
            owner.trackInfoTitle = track.title;
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
            owner.trackInfoShoutcast = "";
            owner.trackInfoDescription = track.description;
            owner.refreshTrackInfo();
            owner.showingTrackInfo = true;
            owner.showDialog(2);
            Analytics.trackEvent("Audio", "Show Track Info", "Error (AssetFileDescriptor)");
        }
    }

    /**
     * Posted when dialog 3 is prepared without a pending item; it dismisses the progress dialog
     * and shows unable_to_get_track_info instead of an info box.
     */
    static final class UnableTrackInfoRunnable implements Runnable
    {
        final Audio178002 owner;

        UnableTrackInfoRunnable(Audio178002 owner) 
        {
            this.owner = owner;
        }

        /**
         * Shows an error if track metadata cannot be loaded at all.
         */
        @Override
        public final void run() 
        {
            owner.removeDialog(3);
            Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
        }
    }
}
