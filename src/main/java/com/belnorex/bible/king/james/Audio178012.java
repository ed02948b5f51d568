/*
 * Shows one audio playlist with a player bar, and drives a bound AudioService for playback and a
 * bound AudioCacheService for downloaded copies. On creation the playlist is either built at once
 * from resource arrays or requested from the playlist manager service, whose result comes back as
 * a local broadcast. onStart binds both services and registers the receivers, and onStop undoes
 * all of it, so each visible period starts from a fresh binding. Once the player binds, its
 * playlist is matched against this one with isSamePlaylist, and the seek bar, play/pause buttons,
 * blinking time label and mode icons follow the player's state broadcasts only while it holds this
 * playlist. Shuffle and repeat modes are written to shared preferences and read back ahead of the
 * playlist's own values. Row context menus lead to track info dialogs, ringtone setting after
 * permission prompts, sharing, caching and per-track playback.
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
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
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

public class Audio178012 extends AndromoActivity implements View.OnClickListener,
        AudioListAdapter.ContextMenuListener, AudioListAdapter.ItemClickListener {
    /**
     * Request code for the system write-settings screen started by requestWriteSettings.
     * onActivityResult matches on it, and it cannot clash with the permission request codes 1 to
     * 3, which are the pending modes.
     */
    private static final int REQUEST_MANAGE_WRITE_SETTINGS = 50;
    private static final String TRACK_CLASSES_ID = "none";
    private static boolean firstRun = true;
    /**
     * Static, so every instance of this activity shares one helper; checkAccess passes it
     * TRACK_CLASSES_ID.
     */
    private static AndromoActivity.ActivityHelper accessChecker = new AndromoActivity.ActivityHelper();
    private int accentColor;
    private String currentTrackTitle;
    private AudioService playerService;
    private AudioServiceReceiver audioReceiver;
    private boolean cacheBound;
    private AudioCacheService cacheService;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private LocalBroadcastManager broadcastManager;
    private CacheSyncTask cacheSyncTask;
    private View trackInfoView;
    /**
     * Vertical scroll offset of the track info dialog's scroll view. onSaveInstanceState reads it
     * from the live view, onCreate restores it, and onPrepareDialog reapplies it; it is reset to 0
     * whenever new info is shown, so a new track opens at the top.
     */
    int infoScrollY;
    /**
     * The info* strings are filled by fillTrackInfo and read by onPrepareDialog for dialog 2, and
     * they survive recreation through the bundle. A null or empty value hides that section of the
     * dialog together with its heading and divider.
     */
    String infoTitle;
    String infoAlbum;
    String infoArtist;
    String infoYear;
    String infoShoutcast;
    String infoDescription;
    /**
     * Item whose info lookup is in progress: set when dialog 3 is prepared and cleared by
     * showTrackInfo, clearTrackInfo, cancelling the progress dialog or onDestroy. It is saved as
     * GettingTrackInfo, and onCreate treats its presence as a track info restore.
     */
    AudioItem pendingItem;
    /**
     * The lookup task currently running. It is cancelled with interruption when the progress
     * dialog is cancelled or in onDestroy, and nulled once results are shown.
     */
    TrackInfoTask infoTaskRunner;
    /**
     * Compared with a live stream's uri by hasNewErrorHtml; when they are equal, dialog 3 skips
     * the metadata loader and shows empty metadata at once. It is volatile so values written off
     * the main thread are seen by it, and it is kept across recreation under LastBad7Html.
     */
    volatile String lastBadHtml;
    /**
     * True when the playlist comes from the playlist manager rather than being built in place. It
     * turns on the refresh action, saving in onStop and reloading in onRestart.
     */
    private boolean playlistExpandable;
    /**
     * When true, whichever of onServiceConnected or refreshTrackList first has both a playlist and
     * a player starts track 0 and clears the flag. autoPlayTrack, when set, wins over it.
     */
    private boolean autoPlayPending;
    /**
     * True between onRetainCustomNonConfigurationInstance and the next onPause.
     */
    private boolean activityRetained;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private MenuItem refreshMenuItem;
    private boolean startProgressWhenReady;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item; set only when the playlist is
     * expandable.
     */
    private boolean needRefreshAction;
    /**
     * True while track info dialog 2 is meant to be on screen. The dialog's OK and cancel handlers
     * clear it; it survives recreation, and while true the scroll position is saved and the
     * playlist reload uses a max age of 0.
     */
    boolean showingTrackInfo;
    /**
     * The activity's playlist. When the player already holds the same playlist, onServiceConnected
     * replaces this with the player's instance so both sides share one current index and one
     * state.
     */
    private Playlist playlist;
    private TrackInfoLoader trackLoader;
    private SeekBar seekBar;
    private TextView timeCurrentView;
    private TextView timeTotalView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * Index passed to AdGate.getTitle to build the share text when no label could be made.
     */
    int currentTrackIndex = -1;
    /**
     * pendingMode and pendingItemIndex hold a ringtone request that is waiting on a permission.
     * Mode 1, 2 or 3 leads to ringtone type 1, 2 or 4 in setAsRingtone, and -1 in both means
     * nothing is pending; every exit path resets both.
     */
    private int pendingMode = -1;
    private int pendingItemIndex = -1;
    /**
     * Refreshed from PodcastPreferences at each onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * One Toast is created lazily and reused by showToast, which changes its text and shows it
     * again.
     */
    private Toast toast = null;
    /**
     * Placeholders only: applyThemeColors, called at the end of onCreate, sets activeTint and
     * derives inactiveTint from it. The shuffle and repeat icons use the active tint when a mode
     * is on and the inactive tint when it is off.
     */
    private int activeTint = -536870913;
    private int inactiveTint = -536870913;
    /**
     * serviceBound is true once the player has connected; serviceBinding is true from the
     * bindService call until onStop. onStart binds only when both are false, so a bind still in
     * flight is not repeated, and onStop unbinds when either is true.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    /**
     * The allowed flags decide which row context menu entries are added and whether their handlers
     * act. Ringtone, notification and alarm start false here and share starts true.
     */
    private boolean ringtoneAllowed = false;
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;
    private boolean shareAllowed = true;
    /**
     * When false, onCreateOptionsMenu removes the share item.
     */
    private boolean showShareAction = true;
    /**
     * Next visibility for the blinking time label, flipped on every blink tick.
     */
    private boolean blinkState = false;
    /**
     * Created with the activity on the main thread, so work posted to it from lookup callbacks
     * touches views on that thread.
     */
    private final Handler handler = new Handler();
    /**
     * Display rotation captured once in onCreate.
     */
    private int rotation = -1;
    /**
     * Track index from the AutoPlayTrack extra, read only on first creation (no saved bundle), so
     * a rotation does not replay it. -1 means none, and it is reset after its first use.
     */
    private int autoPlayTrack = -1;
    /**
     * Connection to AudioService. Besides storing the service, it reconciles playlists on connect
     * and runs any pending auto-play, so code that needs the player at start-up waits for this
     * callback.
     */
    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override // android.content.ServiceConnection
        public final void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            // The binder carries a reference to the service; the null checks below guard against a
            // null result.
            Audio178012.this.playerService = (AudioService) ((ServiceBinder) iBinder).serviceRef.get();
            Audio178012.this.serviceBound = true;
            Audio178012.this.updateMusicControls();
            // A recreated activity has no blinker running, so a player already paused on this
            // playlist restarts the blinking here.
            if (Audio178012.this.playerService != null && Audio178012.this.isPlayingPlaylist() && Audio178012.this.playerService.getState() == AudioService.PlaybackState.Paused) {
                Audio178012.this.startBlinking();
            }
            // Reconciliation: if the player holds a non-empty playlist that is this one, the
            // player's instance is adopted so current index and state come from the player. If it
            // holds nothing or an empty list, this playlist is handed over. If it holds a
            // different non-empty playlist, that one is left alone and nothing here changes it.
            if (Audio178012.this.playlist != null && Audio178012.this.playerService != null) {
                Playlist servicePlaylist = Audio178012.this.playerService.getPlaylist();
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    if (Audio178012.this.playlist.isSamePlaylist(servicePlaylist)) {
                        Audio178012.this.playlist = servicePlaylist;
                        Audio178012.this.playerService.startIndex = 0;
                        Audio178012.this.playerService.setAutoResume(false);
                        AudioListAdapter audioListAdapter = (AudioListAdapter) Audio178012.this.recyclerView.getAdapter();
                        if (audioListAdapter != null) {
                            audioListAdapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    // The same three steps, setPlaylist, startIndex 0 and setAutoResume(false),
                    // come before every play or pause request this class sends, so a change here
                    // should match the others.
                    Audio178012.this.playerService.setPlaylist(Audio178012.this.playlist);
                    Audio178012.this.playerService.startIndex = 0;
                    Audio178012.this.playerService.setAutoResume(false);
                }
                // Unlike refreshTrackList, this path plays without checking whether the player is
                // stopped or paused. Example: AutoPlayTrack 3 from the intent plays index 3 as
                // soon as the player connects, then both auto-play fields are cleared.
                if (Audio178012.this.autoPlayTrack >= 0) {
                    Audio178012.this.playTrackAt(Audio178012.this.autoPlayTrack);
                    Audio178012.this.autoPlayTrack = -1;
                    Audio178012.this.autoPlayPending = false;
                } else if (Audio178012.this.autoPlayPending) {
                    Audio178012.this.playTrackAt(0);
                    Audio178012.this.autoPlayPending = false;
                }
            }
            Audio178012.this.updateModeIcons();
        }

        @Override // android.content.ServiceConnection
        public final void onServiceDisconnected(ComponentName componentName) {
            // Only the bound flag is cleared. serviceBinding stays true, so onStop still unbinds
            // and onStart does not bind again.
            Audio178012.this.serviceBound = false;
        }
    };
    /**
     * Connection to AudioCacheService. The sync task is started from here because it reads
     * cacheService, which exists only after this callback.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override // android.content.ServiceConnection
        public final void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            Audio178012.this.cacheService = (AudioCacheService) ((ServiceBinder) iBinder).serviceRef.get();
            Audio178012.this.cacheBound = true;
            // The current cache file is set before the older per-activity file is merged and
            // deleted, and only then does the sync task run against the result.
            Audio178012.this.cacheService.setCurrentFile("audio_cache.dat");
            Audio178012.this.cacheService.mergeAndDelete("Audio178012_cache.dat");
            Audio178012.this.cacheSyncTask = new CacheSyncTask();
            Audio178012.this.cacheSyncTask.activity = Audio178012.this;
            Audio178012.this.cacheSyncTask.execute();
        }

        @Override // android.content.ServiceConnection
        public final void onServiceDisconnected(ComponentName componentName) {
            Audio178012.this.cacheBound = false;
            Audio178012.this.trackLoader = null;
        }
    };
    // Toggles the current time label while playback is paused.
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {
        @Override // java.lang.Runnable
        public final void run() {
            if (Audio178012.this.timeCurrentView != null) {
                // Toggles between visible and invisible, not gone, so the label keeps its space
                // and the bar does not shift while blinking.
                Audio178012.this.timeCurrentView.setVisibility(Audio178012.this.blinkState ? 0 : 4);
                Audio178012.this.blinkState = !Audio178012.this.blinkState;
            }
        }
    });
    /**
     * Polls the player once a second while it plays. It posts itself again only when isPlaying is
     * true, so pausing or stopping ends the loop; updateMusicControls starts it.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override // java.lang.Runnable
        public final void run() {
            if (Audio178012.this.playerService == null) {
                return;
            }
            if (Audio178012.this.seekBar == null) {
                return;
            }
            int currentPosition = Audio178012.this.playerService.getPosition();
            // -1 means the player has no position, and the label then shows 0:00. Example: 83000
            // ms gives TimeFormatter output for 1:23 and a progress of 83000 against a max set
            // from getDuration.
            if (currentPosition != -1) {
                Audio178012.this.seekBar.setProgress(currentPosition);
                Audio178012.this.setCurrentTimeText(TimeFormatter.format(currentPosition));
            } else {
                Audio178012.this.seekBar.setProgress(currentPosition);
                Audio178012.this.setCurrentTimeText("0:00");
            }
            // Posting on the seek bar runs the next tick on the main thread; once onStop nulls
            // seekBar, the tick returns early and the loop ends.
            if (Audio178012.this.playerService.isPlaying()) {
                Audio178012.this.seekBar.postDelayed(Audio178012.this.progressUpdater, 1000L);
            }
        }
    };

    /**
     * If the refresh menu item exists, the call is made on it now and the deferred flag is
     * cleared. Otherwise startProgressWhenReady records the request, and onCreateOptionsMenu repeats this
     * call once the item exists. The flag also survives recreation as
     * StartProgressWhenActionReady.
     */
    private void showRefreshProgress() {
        if (this.refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(this.refreshMenuItem);
            this.startProgressWhenReady = false;
            return;
        }
        this.startProgressWhenReady = true;
    }

    /**
     * Clears the deferred flag too, so a menu built later does not bring the progress back.
     */
    private void hideRefreshProgress() {
        if (this.refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(this.refreshMenuItem);
        }
        this.startProgressWhenReady = false;
    }

    /**
     * Looks the seek bar up again on every call because onStop drops the reference. It has two
     * outcomes: an idle bar when the player does not hold this playlist, or a bar fed from the
     * player's position and duration.
     */
    private void updateMusicControls() {
        this.seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (this.seekBar == null) {
            return;
        }
        // isPlayingPlaylist only asks whether the player holds this playlist, so a player busy
        // with another playlist also gets the idle bar here.
        if (this.playerService == null || !isPlayingPlaylist()) {
            this.seekBar.setEnabled(false);
            this.seekBar.setProgress(0);
            updatePlayPauseButtons(false);
            setCurrentTimeText("0:00");
            setTotalTimeText("0:00");
            setTrackTitleText(getString(R.string.no_track));
            stopBlinking();
            RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
                return;
            }
            return;
        }
        this.seekBar.setEnabled(true);
        // Without a current track the bar stays enabled at 0, and the listener and buttons below
        // are still set up.
        if (this.playerService.hasTrack()) {
            this.seekBar.setMax(this.playerService.getDuration());
            // A title already set by a now-playing broadcast is kept; the player's text is used
            // only when there is no title yet or it reads no track.
            if (this.trackTitleView == null || this.currentTrackTitle == null || this.currentTrackTitle.equals(getString(R.string.no_track))) {
                setTrackTitleText(this.playerService.getNowPlayingText());
            }
            int position = this.playerService.getPosition();
            if (position != -1) {
                this.seekBar.setProgress(position);
                setCurrentTimeText(TimeFormatter.format(position));
            } else {
                this.seekBar.setProgress(0);
                setCurrentTimeText("0:00");
            }
            int duration = this.playerService.getDuration();
            setTotalTimeText(duration != -1 ? TimeFormatter.format(duration) : "0:00");
            // Starts the once-a-second polling; progressUpdater keeps it going while playback
            // lasts.
            if (this.playerService.isPlaying()) {
                this.seekBar.postDelayed(this.progressUpdater, 1000L);
            }
        } else {
            this.seekBar.setProgress(0);
        }
        // The listener is attached again on each call; only changes made by the user are handled,
        // which keeps the polling's setProgress calls from seeking.
        this.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override // android.widget.SeekBar.OnSeekBarChangeListener
            public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                if (fromUser && Audio178012.this.playerService != null) {
                    // The player is told to seek only while it holds this playlist, but the label
                    // follows the thumb either way.
                    if (Audio178012.this.isPlayingPlaylist()) {
                        Audio178012.this.playerService.seekTo(progress);
                    }
                    Audio178012.this.setCurrentTimeText(TimeFormatter.format(progress));
                }
            }

            @Override // android.widget.SeekBar.OnSeekBarChangeListener
            public final void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override // android.widget.SeekBar.OnSeekBarChangeListener
            public final void onStopTrackingTouch(SeekBar seekBar) {
            }
        });
        // The seek bar listener above is never reached when the player or playlist check fails, so
        // the idle branch must reset the buttons itself.
        updatePlayPauseButtons(this.playerService.isPlaying());
    }

    /**
     * Hands the playlist to the manager through a static slot and then starts the SAVE action; the
     * slot is filled before startService, so it is set by the time the intent is sent.
     */
    private void savePlaylistToFile() {
        Intent intent = new Intent("com.belnorex.bible.king.james.Audio178012.PlaylistManager.action.SAVE", null, this, Audio178012_PlaylistManager.class);
        intent.putExtra("com.belnorex.bible.king.james.PlaylistManager.extra.FILENAME", "Audio178012_playlist.json");
        Audio178012_PlaylistManager.setCurrentPlaylist(this.playlist);
        startService(intent);
    }

    /**
     * Leaves the label visible, so stopping halfway through a blink does not leave the time
     * hidden.
     */
    private void stopBlinking() {
        if (this.blinker != null && this.timeCurrentView != null) {
            this.blinker.stop();
            this.timeCurrentView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Builds the share or now-playing text from an item. The title gets a bracket of whichever of
     * artist, album and year are non-empty, joined by commas; for example title T, artist A and
     * album B give "T (A, B)". A remote item has a space and its uri added, a missing title falls
     * back to the uri, and a null item formats an empty label.
     */
    private String buildNowPlayingLabel(AudioItem audioItem) {
        String label = "";
        if (audioItem != null) {
            String title = audioItem.title;
            if (title != null && title.length() > 0) {
                String artist = audioItem.artist;
                String album = audioItem.album;
                String year = audioItem.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                // When none of artist, album and year are present the title stays bare, with no
                // empty brackets.
                if (hasArtist || hasAlbum || hasYear) {
                    String details = title + " (";
                    if (hasArtist) {
                        details = details + artist;
                        if (hasAlbum) {
                            details = details + ", " + album;
                        }
                        if (hasYear) {
                            details = details + ", " + year;
                        }
                    } else if (hasAlbum) {
                        details = details + album;
                        if (hasYear) {
                            details = details + ", " + year;
                        }
                    } else if (hasYear) {
                        details = details + year;
                    }
                    title = details + ")";
                }
                // For a remote item the uri is added even to an empty title; the space is added
                // only when the title has text.
                label = audioItem.isRemote() ? (title.length() > 0 ? title + " " : title) + audioItem.uri : title;
            } else {
                String uri = audioItem.uri;
                if (uri != null && uri.length() > 0) {
                    label = audioItem.uri;
                }
            }
        }
        // The result is always wrapped in the listening_to format, so even a null item gives a
        // non-empty string.
        return getString(R.string.listening_to, label);
    }

    /**
     * Asks the manager to load the saved playlist file. The max age in milliseconds is sent with
     * the request; onCreate and onRestart pass one day, and onCreate passes 0 while track info is
     * being restored.
     */
    private void loadPlaylistFile(long maxAgeMillis) {
        Intent intent = new Intent("com.belnorex.bible.king.james.Audio178012.PlaylistManager.action.LOAD", null, this, Audio178012_PlaylistManager.class);
        intent.putExtra("com.belnorex.bible.king.james.PlaylistManager.extra.FILENAME", "Audio178012_playlist.json");
        intent.putExtra("com.belnorex.bible.king.james.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    /**
     * Prepares the info dialog fields from an item and optional stream metadata. Artist, album and
     * year are always cleared here, so for these items those dialog sections stay hidden.
     */
    private void fillTrackInfo(AudioItem item, TrackMetadata2 metadata) {
        String shoutcastInfo;
        // empty() is compared by reference, so only the shared empty instance counts as no
        // metadata.
        if (metadata != null && metadata != TrackMetadata2.empty()) {
            String lineSeparator = System.getProperty("line.separator");
            // A song title from the stream is placed under the item title after a blank line; an
            // empty song title leaves the item title alone.
            this.infoTitle = metadata.getSongTitle().length() > 0 ? item.title + lineSeparator + lineSeparator + metadata.getSongTitle() : item.title;
            shoutcastInfo = new StringBuilder()
                    .append(getString(metadata.status != 0 ? R.string.metadata_status_online
                    : R.string.metadata_status_offline)).append(lineSeparator)
                    .append(getString(R.string.metadata_current_listeners,
                    Integer.valueOf(metadata.currentListeners), Integer.valueOf(metadata.uniqueListeners))).append(lineSeparator)
                    .append(getString(R.string.metadata_peak_listeners,
                    Integer.valueOf(metadata.peakListeners))).append(lineSeparator)
                    .append(getString(R.string.metadata_max_listeners,
                    Integer.valueOf(metadata.maxListeners))).append(lineSeparator)
                    .append(getString(R.string.metadata_bitrate, Integer.valueOf(metadata.bitrate)))
                    .toString();
        } else {
            this.infoTitle = item.title;
            shoutcastInfo = "";
        }
        this.infoShoutcast = shoutcastInfo;
        // Assigned after the metadata branch, so values from a previous track never carry over.
        this.infoArtist = "";
        this.infoAlbum = "";
        this.infoYear = "";
        this.infoDescription = item.description;
    }

    /**
     * Can be called from a lookup callback: the task fields are cleared at once, and the dialog
     * work is posted to the main thread, where it swaps progress dialog 3 for info dialog 2.
     */
    void showTrackInfo(final AudioItem item, final TrackMetadata2 metadata) {
        this.infoTaskRunner = null;
        this.pendingItem = null;
        // The handler field is final and set at construction, so this check always passes.
        if (this.handler != null) {
            this.handler.post(new Runnable() {
                @Override // java.lang.Runnable
                public final void run() {
                    Audio178012.this.removeDialog(3);
                    Audio178012.this.fillTrackInfo(item, metadata);
                    Audio178012.this.infoScrollY = 0;
                    Audio178012.this.showingTrackInfo = true;
                    Audio178012.this.showDialog(2);
                    // The event label depends on whether the item's uri differs from lastBadHtml.
                    Analytics.logEvent("Audio", "Show Track Info", Audio178012.this.hasNewErrorHtml(item.uri) ? "Valid 7.html" : "Invalid 7.html");
                }
            });
        }
    }

    /**
     * Ends the lookup: nothing runs or is pending any more.
     */
    static void clearTrackInfo(Audio178012 activity) {
        activity.infoTaskRunner = null;
        activity.pendingItem = null;
    }

    /**
     * The next showing of the info dialog starts at the top.
     */
    static void refreshTrackInfo(Audio178012 activity) {
        activity.infoScrollY = 0;
    }

    /**
     * The info dialog is built afresh for the new info.
     */
    static void prepareTrackInfoDialog(Audio178012 activity) {
        activity.removeDialog(2);
    }

    /**
     * SHUFFLE only changes the tint and keeps the current drawable; other modes set the shuffle
     * drawable and the inactive tint.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode) {
        ImageButton imageButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (imageButton != null) {
            switch (shuffleMode) {
                case SEQUENTIAL:
                    imageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    imageButton.setColorFilter(this.inactiveTint, PorterDuff.Mode.SRC_IN);
                    return;
                // Relies on an earlier call having set the shuffle drawable, which every
                // non-SHUFFLE branch does.
                case SHUFFLE:
                    imageButton.setColorFilter(this.activeTint, PorterDuff.Mode.SRC_IN);
                    return;
                default:
                    imageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    imageButton.setColorFilter(this.inactiveTint, PorterDuff.Mode.SRC_IN);
                    return;
            }
        }
    }

    /**
     * Sets the mode on both the activity's and the player's playlist, shuffling each when turned
     * on, then updates the icon, stores the mode and shows the optional message.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {
        if (this.playlist != null) {
            this.playlist.shuffleMode = shuffleMode;
            // Shuffling happens only when switching to SHUFFLE; switching back to SEQUENTIAL just
            // sets the mode here.
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                this.playlist.shuffle();
            }
        }
        Playlist servicePlaylist;
        if (this.playerService != null) {
            servicePlaylist = this.playerService.getPlaylist();
        } else {
            servicePlaylist = null;
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
            // When both sides hold the same object, it was just shuffled above and hasSameOrder is
            // true, so it is not shuffled a second time. A separate instance that still has the
            // old order is shuffled on its own, and a null activity playlist always shuffles the
            // player's.
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE && (this.playlist != null ? !servicePlaylist.hasSameOrder(this.playlist) : true)) {
                servicePlaylist.shuffle();
            }
        }
        updateShuffleIcon(shuffleMode);
        // Stored under PLAYLIST_MODE, which effectiveShuffleMode reads back first, so the saved
        // choice outlasts the playlist objects.
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor edit = prefs.edit();
            if (edit != null) {
                edit.putString("PLAYLIST_MODE", shuffleMode.name());
                edit.commit();
            }
        }
        // Menu callers pass null and change the mode silently; the bar button passes a message.
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    private void updateRepeatIcon(Playlist.RepeatMode repeatMode) {
        ImageView imageView = (ImageView) findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            switch (repeatMode) {
                case OFF:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(this.inactiveTint, PorterDuff.Mode.SRC_IN);
                    return;
                case ONE_TRACK:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    imageView.setColorFilter(this.activeTint, PorterDuff.Mode.SRC_IN);
                    return;
                case ALL_TRACKS:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    imageView.setColorFilter(this.activeTint, PorterDuff.Mode.SRC_IN);
                    return;
                default:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(this.inactiveTint, PorterDuff.Mode.SRC_IN);
                    return;
            }
        }
    }

    /**
     * Same pattern as setShuffleMode: the player, then the playlist, then the icon, then the
     * REPEAT_MODE preference, then an optional toast.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        // The player takes the mode through its own setter, while the activity playlist's field is
        // set directly.
        if (this.playerService != null) {
            this.playerService.setRepeatMode(repeatMode);
        }
        if (this.playlist != null) {
            this.playlist.repeatMode = repeatMode;
        }
        updateRepeatIcon(repeatMode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor edit = prefs.edit();
            if (edit != null) {
                edit.putString("REPEAT_MODE", repeatMode.name());
                edit.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Both buttons share one click listener, so callers tell them apart by the which argument; the
     * cancel listener covers back and outside touches.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener onClickListener, DialogInterface.OnCancelListener onCancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, onClickListener).setNegativeButton(android.R.string.cancel, onClickListener).setOnCancelListener(onCancelListener).create().show();
    }

    /**
     * Exactly one of play and pause is visible. Pause shows only when playing is true and the
     * player holds this playlist, so play is shown for any other playlist.
     */
    private void updatePlayPauseButtons(boolean playing) {
        // Buttons are looked up lazily because this runs from receivers and service callbacks
        // before or after onCreate's own lookup.
        boolean showPause = playing && isPlayingPlaylist();
        if (this.playButton == null) {
            this.playButton = (ImageButton) findViewById(R.id.play);
        }
        if (this.playButton != null) {
            if (showPause) {
                this.playButton.setVisibility(View.GONE);
            } else {
                this.playButton.setVisibility(View.VISIBLE);
            }
        }
        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (this.pauseButton != null) {
            if (showPause) {
                this.pauseButton.setVisibility(View.VISIBLE);
            } else {
                this.pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * False when the cache service is not bound or the name is null or empty; otherwise checks
     * that the file exists at the service's path.
     */
    private boolean isCachedFileAvailable(String fileName) {
        return this.cacheService != null && fileName != null && fileName.length() > 0 && new File(this.cacheService.getFilePath(fileName)).exists();
    }

    /**
     * True for any non-null uri when lastBadHtml is null, and false for a null uri.
     */
    private boolean hasNewErrorHtml(String str) {
        return str != null && !str.equals(this.lastBadHtml);
    }

    /**
     * Stores the request first so every callback path can find it, then takes one of three paths:
     * already granted, act now; rationale needed, ask in a dialog first; otherwise request the
     * permission with the mode as the request code, answered in onRequestPermissionsResult.
     */
    private void requestWriteStorage(int mode, int itemIndex) {
        this.pendingMode = mode;
        this.pendingItemIndex = itemIndex;
        // The storage permission check comes after the write-settings check done by the callers.
        if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != android.content.pm.PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override // android.content.DialogInterface.OnClickListener
                    public final void onClick(DialogInterface dialogInterface, int which) {
                        // Any answer other than positive, or cancelling the dialog, drops the pending
                        // request.
                        switch (which) {
                            case DialogInterface.BUTTON_NEGATIVE:
                                Audio178012.this.pendingMode = -1;
                                Audio178012.this.pendingItemIndex = -1;
                                return;
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Audio178012.this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, Audio178012.this.pendingMode);
                                return;
                            default:
                                Audio178012.this.pendingMode = -1;
                                Audio178012.this.pendingItemIndex = -1;
                                return;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override // android.content.DialogInterface.OnCancelListener
                    public final void onCancel(DialogInterface dialogInterface) {
                        Audio178012.this.pendingMode = -1;
                        Audio178012.this.pendingItemIndex = -1;
                    }
                });
                return;
            }
            // The mode doubles as the request code, so onRequestPermissionsResult can pick the
            // ringtone type without another field.
            ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, mode);
            return;
        }
        // Mode to ringtone type: 1 gives 1, 2 gives 2, 3 gives 4, matching the names in
        // getRingtoneTypeName; any other mode does nothing.
        switch (mode) {
            case 1:
                setAsRingtone(itemIndex, 1);
                break;
            case 2:
                setAsRingtone(itemIndex, 2);
                break;
            case 3:
                setAsRingtone(itemIndex, 4);
                break;
            default:
                break;
        }
        // Cleared only on the granted path; the request paths clear them in their own callbacks.
        this.pendingMode = -1;
        this.pendingItemIndex = -1;
    }

    /**
     * Hands a newly loaded playlist to the player while keeping playback where it is. If the
     * player holds a different playlist it is left alone; if it holds the same one but not this
     * activity's instance, its current track is carried into the new playlist.
     */
    private void syncServicePlaylist(Playlist newPlaylist) {
        if (this.playerService != null && newPlaylist != null) {
            Playlist servicePlaylist = this.playerService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepare();
                // When the player's playlist already matches, the index transfer is skipped and
                // only the state is copied.
                if (!servicePlaylist.matches(this.playlist)) {
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    // The player's own index is kept when it still points at the item being
                    // played. Otherwise the current item is found in the new playlist, first by
                    // item and then by uri; example: the current item's entry moved from 4 to 6,
                    // so indexOf gives 6.
                    int index = servicePlaylist.getCurrentIndex();
                    // An index found here is applied only if valid in the new playlist, so -1
                    // leaves the new playlist's index unchanged.
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), this.playerService.getCurrentItem())) {
                        AudioItem currentItem = this.playerService.getCurrentItem();
                        if (currentItem != null) {
                            index = newPlaylist.indexOf(currentItem);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The new playlist takes the player's state, which saveListPosition later stores
                // as playerState.
                newPlaylist.playerState = this.playerService.getState();
            }
            // Reached whenever the player exists and no different playlist blocked it above,
            // including when the player held no playlist at all.
            this.playerService.setPlaylist(newPlaylist);
            this.playerService.startIndex = 0;
        }
    }

    /**
     * Null or empty messages are ignored.
     */
    private void showToast(String str) {
        if (str != null && str.length() > 0) {
            if (this.toast == null) {
                this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (this.toast != null) {
                this.toast.setText(str);
                this.toast.show();
            }
        }
    }

    /**
     * Used when the app may not change system settings. Positive opens the system screen for this
     * package with request code 50; onActivityResult then continues with requestWriteStorage if
     * the permission was granted.
     */
    private void requestWriteSettings(int mode, int itemIndex) {
        this.pendingMode = mode;
        this.pendingItemIndex = itemIndex;
        showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override // android.content.DialogInterface.OnClickListener
            public final void onClick(DialogInterface dialogInterface, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_NEGATIVE:
                        Audio178012.this.pendingMode = -1;
                        Audio178012.this.pendingItemIndex = -1;
                        return;
                    case DialogInterface.BUTTON_POSITIVE:
                        // The package in the uri must match the app's own package for the screen
                        // to show this app's switch.
                        Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                        intent.setData(Uri.parse("package:com.belnorex.bible.king.james"));
                        Audio178012.this.startActivityForResult(intent, REQUEST_MANAGE_WRITE_SETTINGS);
                        return;
                    default:
                        Audio178012.this.pendingMode = -1;
                        Audio178012.this.pendingItemIndex = -1;
                        return;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override // android.content.DialogInterface.OnCancelListener
            public final void onCancel(DialogInterface dialogInterface) {
                Audio178012.this.pendingMode = -1;
                Audio178012.this.pendingItemIndex = -1;
            }
        });
    }

    private void setTotalTimeText(String str) {
        if (this.timeTotalView == null) {
            this.timeTotalView = (TextView) findViewById(R.id.time_total);
        }
        if (this.timeTotalView != null) {
            this.timeTotalView.setText(str);
        }
    }

    /**
     * Chooses the active and inactive tints and paints the player bar. A color of -1 means take
     * the toolbar theme's text color; if the theme attribute is missing, activeTint keeps its
     * earlier value.
     */
    private void applyThemeColors(int color) {
        if (color == -1) {
            int themeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (themeId != 0) {
                color = ThemeUtils.getTextColor(ThemeUtils.wrapTheme(this, themeId));
                this.activeTint = color;
            }
        } else {
            this.activeTint = color;
        }
        // The inactive tint starts as the active one and is replaced by the theme's secondary text
        // color when the theme is found.
        this.inactiveTint = this.activeTint;
        // The toolbar theme is resolved a second time for the secondary color, independent of the
        // branch above.
        int themeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (themeId != 0) {
            this.inactiveTint = ThemeUtils.getSecondaryTextColor(ThemeUtils.wrapTheme(this, themeId), this.activeTint);
        }
        ImageView playView = (ImageView) findViewById(R.id.play);
        if (playView != null) {
            playView.setColorFilter(this.activeTint, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseView = (ImageView) findViewById(R.id.pause);
        if (pauseView != null) {
            pauseView.setColorFilter(this.activeTint, PorterDuff.Mode.SRC_IN);
        }
        TextView titleView = (TextView) findViewById(R.id.track_title);
        if (titleView != null) {
            titleView.setTextColor(this.activeTint);
        }
        TextView currentView = (TextView) findViewById(R.id.time_current);
        if (currentView != null) {
            currentView.setTextColor(this.activeTint);
        }
        ImageView prevView = (ImageView) findViewById(R.id.prev);
        if (prevView != null) {
            prevView.setColorFilter(this.activeTint, PorterDuff.Mode.SRC_IN);
        }
        ImageView nextView = (ImageView) findViewById(R.id.next);
        if (nextView != null) {
            nextView.setColorFilter(this.activeTint, PorterDuff.Mode.SRC_IN);
        }
        ImageView shuffleView = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffleView != null) {
            shuffleView.setColorFilter(this.inactiveTint, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeatView = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatView != null) {
            repeatView.setColorFilter(this.inactiveTint, PorterDuff.Mode.SRC_IN);
        }
        TextView totalView = (TextView) findViewById(R.id.time_total);
        if (totalView != null) {
            totalView.setTextColor(this.activeTint);
        }
    }

    /**
     * Checks in order: external storage mounted, a playlist, a valid index, not a live stream, and
     * a phone for type 1. Only then does it start SetRingtoneService with the item, the playlist
     * folder and the type; every failure shows a long toast naming the cause.
     */
    private void setAsRingtone(int index, int ringtoneType) {
        if (isStorageMounted()) {
            if (this.playlist != null) {
                AudioItem audioItem;
                if (this.playlist.isValidIndex(index)) {
                    audioItem = this.playlist.getItem(index);
                } else {
                    audioItem = null;
                }
                if (audioItem != null) {
                    // Live streams are refused for every ringtone type.
                    if (audioItem.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
                        return;
                    }
                    // Only type 1 needs telephony; notification and alarm sounds still work on
                    // devices without a phone.
                    if (!hasPhoneService() && ringtoneType == 1) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }
                    // The folder is sent so the service can resolve the item's uri against it.
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.belnorex.bible.king.james.SetRingtoneService.AUDIO_ITEM", audioItem);
                    intent.putExtra("com.belnorex.bible.king.james.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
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
        Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
    }

    private void setCurrentTimeText(String str) {
        if (this.timeCurrentView == null) {
            this.timeCurrentView = (TextView) findViewById(R.id.time_current);
        }
        if (this.timeCurrentView != null) {
            this.timeCurrentView.setText(str);
        }
    }

    /**
     * Makes index current in the activity's playlist, then plays it through the player if the
     * adapter has that row and the player exists. The playlist is handed over first so the index
     * in the intent refers to this list.
     */
    private void playTrackAt(int index) {
        if (this.playlist != null) {
            // Set even when nothing is played, so the list's current row moves either way.
            this.playlist.setCurrentIndex(index);
        }
        AudioListAdapter adapter = (AudioListAdapter) this.recyclerView.getAdapter();
        // Goes through the adapter rather than the playlist, so an index the list cannot show
        // plays nothing.
        if ((adapter != null ? adapter.getItem(index) : null) != null && this.playerService != null) {
            this.playerService.setPlaylist(this.playlist);
            this.playerService.startIndex = 0;
            this.playerService.setAutoResume(false);
            Intent intent = new Intent(this.playerService.getPlayAction(), null, this, this.playerService.getClass());
            intent.putExtra("com.belnorex.bible.king.james.extra.TRACK_INDEX", index);
            startService(intent);
            // Dropping the view reference makes the next setTrackTitleText look the view up again.
            this.trackTitleView = null;
            // The play intent is also used to bind, so a player that is not yet bound gets
            // connected; the controls update in onServiceConnected in that case.
            if (!this.serviceBound) {
                this.serviceBinding = true;
                bindService(intent, this.serviceConnection, Context.BIND_AUTO_CREATE);
                return;
            }
            updateMusicControls();
        }
    }

    private void setTrackTitleText(String str) {
        this.currentTrackTitle = str;
        if (this.trackTitleView == null) {
            this.trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (this.trackTitleView != null) {
            this.trackTitleView.setText(str);
        }
    }

    /**
     * Maps ringtone types to display names; the same three values come from setAsRingtone's
     * callers.
     */
    private String getRingtoneTypeName(int ringtoneType) {
        int nameId;
        switch (ringtoneType) {
            case 1:
                nameId = R.string.ringtone;
                break;
            case 2:
                nameId = R.string.notification_sound;
                break;
            case 4:
                nameId = R.string.alarm_sound;
                break;
            default:
                // Any other type throws, so callers pass only 1, 2 or 4.
                throw new IllegalArgumentException("Invalid type: ".concat(String.valueOf(ringtoneType)));
        }
        return getString(nameId);
    }

    /**
     * Gives the lower-cased activity type followed by _event.
     */
    private static String eventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Asks the manager to rebuild the playlist from the resource arrays and save it afterward. The
     * result comes back as PLAYLIST_EXPANDED or ERROR to PlaylistManagerReceiver, which hides the
     * progress shown here.
     */
    private void startPlaylistExpand() {
        Intent intent = new Intent("com.belnorex.bible.king.james.Audio178012.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio178012_PlaylistManager.class);
        // The expander carries only id, modes and owner; the tracks themselves are named by the
        // array resource ids in the extras.
        Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
        playlistExpander.id = "Audio178012/playlist_133";
        playlistExpander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        playlistExpander.shuffleMode = effectiveShuffleMode();
        playlistExpander.repeatMode = effectiveRepeatMode();
        playlistExpander.ownerClass = getClass().getName();
        Audio178012_PlaylistManager.setCurrentPlaylist(playlistExpander.build());
        // The four arrays are matched by position, so entry i of each describes track i.
        intent.putExtra("com.belnorex.bible.king.james.PlaylistManager.extra.FILES_RES_ID", R.array.Audio178012_track_files);
        intent.putExtra("com.belnorex.bible.king.james.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio178012_track_titles);
        intent.putExtra("com.belnorex.bible.king.james.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio178012_track_descriptions);
        intent.putExtra("com.belnorex.bible.king.james.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio178012_track_types);
        intent.putExtra("com.belnorex.bible.king.james.PlaylistManager.extra.FILENAME", "Audio178012_playlist.json");
        // Makes the manager save to the same file loadPlaylistFile reads.
        intent.putExtra("com.belnorex.bible.king.james.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        // Before the menu exists this only records the request, and onCreateOptionsMenu shows it
        // later.
        showRefreshProgress();
    }

    /**
     * Shows the current playlist in the list, restores the saved scroll position, and runs any
     * pending auto-play once both playlist and player exist.
     */
    private void refreshTrackList() {
        if (this.recyclerView == null) {
            return;
        }
        // The adapter is made once and later only given the new playlist, so the list keeps its
        // adapter across reloads.
        if (this.recyclerView.getAdapter() == null) {
            this.recyclerView.setAdapter(new AudioListAdapter(this, this, this, this.playlist, R.layout.audio_list_row_audio178012));
        } else {
            AudioListAdapter audioListAdapter = (AudioListAdapter) this.recyclerView.getAdapter();
            if (audioListAdapter != null) {
                audioListAdapter.setPlaylist(this.playlist);
            }
        }
        // Restoring after the adapter change lets the position apply to the new rows.
        restoreListPosition();
        if (this.playlist != null && this.playerService != null) {
            if (this.autoPlayTrack >= 0) {
                boolean isCurrent = this.playlist.isSamePlaylist(this.playerService.getPlaylist());
                // Auto-play starts only when the player is stopped, or paused on another playlist,
                // so it does not interrupt this playlist or replace anything that is playing.
                // Example: paused on this playlist means isCurrent is true and nothing starts.
                if (this.playerService.isStopped() || (this.playerService.isPaused() && !isCurrent)) {
                    playTrackAt(this.autoPlayTrack);
                }
                // Cleared even when nothing was played, so the request is not retried on a later
                // refresh.
                this.autoPlayTrack = -1;
            } else {
                if (!this.autoPlayPending) {
                    return;
                }
                // The same check as above, for track 0.
                boolean isCurrent = this.playlist.isSamePlaylist(this.playerService.getPlaylist());
                if (this.playerService.isStopped() || (this.playerService.isPaused() && !isCurrent)) {
                    playTrackAt(0);
                }
            }
            this.autoPlayPending = false;
        }
    }

    /**
     * Unlike updateMusicControls, this keeps the enabled state and the total time.
     */
    private void resetSeekBar() {
        if (this.seekBar == null) {
            this.seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (this.seekBar != null) {
            this.seekBar.setProgress(0);
        }
        setCurrentTimeText("0:00");
    }

    /**
     * A fixed-name preferences file holds the shuffle and repeat modes; the list position uses
     * getPreferences, the activity's own file.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.belnorex.bible.king.james.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Saved mode first, then the playlist's, then the player's, then OFF.
     */
    private Playlist.RepeatMode effectiveRepeatMode() {
        // With a non-null preferences object this is never null, because the read uses OFF as its
        // default; so with nothing saved the result is OFF, not the playlist's mode.
        Playlist.RepeatMode savedRepeatMode = savedRepeatMode();
        if (savedRepeatMode == null) {
            if (this.playlist != null) {
                return this.playlist.repeatMode;
            }
            if (this.playerService != null) {
                return this.playerService.getRepeatMode();
            }
            return Playlist.RepeatMode.OFF;
        }
        return savedRepeatMode;
    }

    private Playlist.ShuffleMode effectiveShuffleMode() {
        Playlist.ShuffleMode savedShuffleMode = savedShuffleMode();
        if (savedShuffleMode == null) {
            if (this.playlist != null) {
                return this.playlist.shuffleMode;
            }
            if (this.playerService != null) {
                return this.playerService.getShuffleMode();
            }
            return Playlist.ShuffleMode.SEQUENTIAL;
        }
        return savedShuffleMode;
    }

    private void startBlinking() {
        if (this.blinker != null) {
            this.blinker.start();
        }
    }

    /**
     * Enum valueOf throws IllegalArgumentException if the stored name is not a RepeatMode
     * constant.
     */
    private Playlist.RepeatMode savedRepeatMode() {
        SharedPreferences prefs = getPrefs();
        // The same holds for shuffle: SEQUENTIAL is the default when nothing is stored.
        return prefs != null ? Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name())) : null;
    }

    private Playlist.ShuffleMode savedShuffleMode() {
        SharedPreferences prefs = getPrefs();
        return prefs != null ? Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name())) : null;
    }

    /**
     * Scrolls to the row saved as listIndex, or row 0 if none was saved.
     */
    private void restoreListPosition() {
        SharedPreferences preferences = getPreferences(0);
        if (preferences != null) {
            int position = preferences.getInt("listIndex", 0);
            if (this.layoutManager != null) {
                this.layoutManager.scrollToPosition(position);
            }
        }
    }

    /**
     * Saves the first fully visible row, plus the playlist's player state and current index when a
     * playlist exists.
     */
    private void saveListPosition() {
        if (this.layoutManager != null) {
            int firstVisible = this.layoutManager.findFirstCompletelyVisibleItemPosition();
            // -1 when no row is fully visible, stored as row 0.
            if (firstVisible == -1) {
                firstVisible = 0;
            }
            SharedPreferences preferences = getPreferences(0);
            if (preferences != null) {
                SharedPreferences.Editor edit = preferences.edit();
                if (edit != null) {
                    edit.putInt("listIndex", firstVisible);
                    // playerState comes from syncServicePlaylist or from the player's own instance
                    // once adopted.
                    if (this.playlist != null) {
                        edit.putString("playerState", this.playlist.playerState.name());
                        edit.putInt("currentTrack", this.playlist.getCurrentIndex());
                    }
                    edit.commit();
                }
            }
        }
    }

    /**
     * Both icons use the same fallback chain as the menu checks.
     */
    private void updateModeIcons() {
        updateShuffleIcon(effectiveShuffleMode());
        updateRepeatIcon(effectiveRepeatMode());
    }

    /**
     * True when the player holds this playlist, whether it is playing, paused or stopped; most UI
     * updates depend on it.
     */
    private boolean isPlayingPlaylist() {
        return this.playerService != null && this.playlist != null && this.playlist.isSamePlaylist(this.playerService.getPlaylist());
    }

    /**
     * Below API level 23 there is no runtime grant for system settings, so it counts as allowed.
     */
    private boolean canWriteSettings() {
        return Build.VERSION.SDK_INT >= 23 ? Settings.System.canWrite(this) : true;
    }

    /**
     * Ringtones need a phone; PHONE_TYPE_NONE marks a device without one.
     */
    private boolean hasPhoneService() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService("phone");
        // When the telephony service is absent the device is treated as having a phone.
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Compares with the platform's mounted state string, so read-only or absent storage fails.
     */
    private static boolean isStorageMounted() {
        return "mounted".equals(Environment.getExternalStorageState());
    }

    /**
     * A background of -1 leaves the bar's color unchanged; the tint is always applied.
     */
    @Override // com.belnorex.bible.king.james.AndromoActivity
    protected final void applyColors(int backgroundColor, int tintColor) {
        if (backgroundColor != -1) {
            this.accentColor = backgroundColor;
            LinearLayout linearLayout = (LinearLayout) findViewById(R.id.music_controls);
            if (linearLayout != null) {
                linearLayout.setBackgroundColor(this.accentColor);
            }
        }
        applyThemeColors(tintColor);
    }

    /**
     * Group ids in this menu pick the action in onContextItemSelected and the item id carries the
     * row position. Track info (6) needs an item; ringtone (1), notification (2), alarm (3) and
     * share (4) are added only when allowed.
     */
    @Override // com.belnorex.bible.king.james.AudioListAdapter.ContextMenuListener
    public final void onCreateItemContextMenu(ContextMenu contextMenu, int position) {
        if (this.playlist != null && this.playlist.isValidIndex(position)) {
            AudioItem audioItem = this.playlist.getItem(position);
            if (audioItem != null) {
                contextMenu.setHeaderTitle(audioItem.title);
                // Added only when the row has an item, since the info dialog needs one.
                contextMenu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // The ringtone entry is also hidden on devices without a phone, matching the type 1
            // check in setAsRingtone.
            if (this.ringtoneAllowed && hasPhoneService()) {
                contextMenu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (this.notificationAllowed) {
                contextMenu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (this.alarmAllowed) {
                contextMenu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (this.shareAllowed) {
                contextMenu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override // com.belnorex.bible.king.james.AndromoActivity
    public final String[] getActivityClasses() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override // com.belnorex.bible.king.james.AndromoActivity
    protected final String getActivityType() {
        return "Audio";
    }

    /**
     * Negative positions from the adapter are ignored.
     */
    @Override // com.belnorex.bible.king.james.AudioListAdapter.ItemClickListener
    public final void onItemClick(int position) {
        if (position < 0) {
            return;
        }
        playTrackAt(position);
        eventName();
        getString(R.string.Audio178012_activity_title);
        Analytics.trackEvent("Audio", "Play", "Audio178012");
    }

    @Override // com.belnorex.bible.king.james.AndromoActivity
    protected final String getActivityTitle() {
        return getString(R.string.Audio178012_activity_title);
    }

    /**
     * Checked through the shared static helper with the fixed id "none".
     */
    @Override // com.belnorex.bible.king.james.AndromoActivity
    protected final boolean checkAccess() {
        return accessChecker.isEnabled(this, TRACK_CLASSES_ID);
    }

    @Override // com.belnorex.bible.king.james.AndromoActivity
    protected final void setContentLayout() {
        setContentView(R.layout.audio_main);
    }

    @Override // com.belnorex.bible.king.james.AndromoActivity
    public final void refreshAds() {
        super.refreshAds();
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Handles the return from the system write-settings screen. If the permission is now granted,
     * the pending request moves on to the storage permission step; if not, it is dropped.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQUEST_MANAGE_WRITE_SETTINGS) {
            if (canWriteSettings()) {
                // Both pending values must still be set; a request dropped earlier does not
                // resume.
                if (this.pendingMode != -1 && this.pendingItemIndex != -1) {
                    requestWriteStorage(this.pendingMode, this.pendingItemIndex);
                }
            } else {
                this.pendingMode = -1;
                this.pendingItemIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Click handler for the player bar. Play, pause and stop become intents to the player.
     * Previous and next go through the player only while it holds this playlist and otherwise just
     * move the list's current row. Shuffle toggles, and repeat cycles OFF, ONE_TRACK, ALL_TRACKS
     * and back to OFF.
     */
    @Override
    public void onClick(View view) {
        if (view == null) {
            return;
        }
        int id = view.getId();
        if (id == R.id.play) {
            if (this.playerService != null) {
                // Play always hands this playlist to the player first, replacing whatever it held,
                // and starts at the playlist's current index or 0.
                this.playerService.setPlaylist(this.playlist);
                this.playerService.startIndex = 0;
                Intent intent = new Intent(this.playerService.getPlayAction(), null, this, this.playerService.getClass());
                intent.putExtra("com.belnorex.bible.king.james.extra.TRACK_INDEX", this.playlist != null ? this.playlist.getCurrentIndex() : 0);
                intent.putExtra("com.belnorex.bible.king.james.extra.PLAYER_TYPE", 0);
                startService(intent);
                eventName();
                getString(R.string.Audio178012_activity_title);
                Analytics.trackEvent("Audio", "Play", "Audio178012");
            }
        } else if (id == R.id.pause) {
            if (this.playerService != null) {
                startService(new Intent(this.playerService.getPauseAction(), null, this, this.playerService.getClass()));
            }
        } else if (id == R.id.stop) {
            if (this.playerService != null) {
                startService(new Intent(this.playerService.getStopAction(), null, this, this.playerService.getClass()));
            }
        } else if (id == R.id.prev) {
            // Without this playlist in the player, the buttons only change which row is current
            // and redraw the list; nothing plays.
            if (isPlayingPlaylist()) {
                startService(new Intent(this.playerService.getPreviousAction(), null, this, this.playerService.getClass()));
            } else if (this.playlist != null) {
                this.playlist.previous();
                RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.next) {
            if (isPlayingPlaylist()) {
                startService(new Intent(this.playerService.getNextAction(), null, this, this.playerService.getClass()));
            } else if (this.playlist != null) {
                this.playlist.next(Playlist.AdvanceReason.MANUAL);
                RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.indicator_shuffle) {
            // Based on the effective mode, so it matches the icon the user sees.
            if (effectiveShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            } else {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        } else if (id == R.id.indicator_repeat) {
            // Cycle example: OFF becomes ONE_TRACK, ONE_TRACK becomes ALL_TRACKS, ALL_TRACKS
            // becomes OFF, each with its own toast.
            switch (effectiveRepeatMode()) {
                case OFF:
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                    return;
                case ONE_TRACK:
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                    return;
                case ALL_TRACKS:
                    setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                    return;
                default:
                    return;
            }
        }
    }

    /**
     * Group ids from the row menu choose the action and the item id is the row position. Every
     * handled group returns true even when its conditions fail, so the menu is consumed.
     */
    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        int itemId = menuItem.getItemId();
        // Items without an id are left to the base class.
        if (itemId == -1) {
            return super.onContextItemSelected(menuItem);
        }
        int groupId = menuItem.getGroupId();
        // Group 6 only stores the item and shows progress dialog 3; onPrepareDialog then starts
        // the actual lookup.
        if (groupId == 6) {
            if (this.playlist != null) {
                AudioItem audioItem = this.playlist.getItem(itemId);
                if (audioItem != null) {
                    this.pendingItem = audioItem;
                    showDialog(3);
                }
            }
            return true;
        }
        switch (groupId) {
            case 1:
                if (this.ringtoneAllowed) {
                    // Both permission steps are needed. With settings access the storage check
                    // comes next; without it the settings screen comes first and onActivityResult
                    // continues the chain.
                    if (canWriteSettings()) {
                        requestWriteStorage(1, itemId);
                    } else {
                        requestWriteSettings(1, itemId);
                    }
                }
                return true;
            case 2:
                if (this.notificationAllowed) {
                    if (canWriteSettings()) {
                        requestWriteStorage(2, itemId);
                    } else {
                        requestWriteSettings(2, itemId);
                    }
                }
                return true;
            case 3:
                if (this.alarmAllowed) {
                    if (canWriteSettings()) {
                        requestWriteStorage(3, itemId);
                    } else {
                        requestWriteSettings(3, itemId);
                    }
                }
                return true;
            case 4:
                if (this.shareAllowed) {
                    // The intent stays null when the item or playlist is missing, so a toast
                    // replaces the share.
                    Intent intent = null;
                    if (this.playlist != null) {
                        AudioItem audioItem = this.playlist.getItem(itemId);
                        if (audioItem != null) {
                            String label = buildNowPlayingLabel(audioItem);
                            // buildNowPlayingLabel never returns an empty string, so this fallback
                            // is reached only through its length check.
                            String shareText = label.length() == 0 ? getString(R.string.listening_to, AdGate.getTitle(this, this.currentTrackIndex)) : label;
                            intent = new Intent("android.intent.action.SEND");
                            intent.setType("text/plain");
                            intent.putExtra("android.intent.extra.TEXT", shareText);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (intent != null) {
                        startActivity(intent);
                    }
                }
                return true;
            // Group 11 downloads and then plays. A play intent with the track index, playlist id,
            // manager prefix, optional title and a pending reload of the playlist file is wrapped
            // in a PendingIntent and given to the cache service to fire once the download
            // completes.
            case 11:
                if (this.playlist != null) {
                    AudioItem audioItem = this.playlist.getItem(itemId);
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                        // Each PendingIntent gets its own request code from IdGenerator, so a
                        // pending play for one track is not replaced by one for another.
                        int requestCode = IdGenerator.next();
                        Playlist currentPlaylist = this.playlist;
                        String title = audioItem.title;
                        Intent playIntent = new Intent("com.belnorex.bible.king.james.audio.action.PLAY", null, this, AudioService.class);
                        playIntent.putExtra("com.belnorex.bible.king.james.extra.TRACK_INDEX", itemId);
                        playIntent.putExtra("com.belnorex.bible.king.james.extra.PLAYER_TYPE", 0);
                        if (currentPlaylist != null) {
                            playIntent.putExtra("com.belnorex.bible.king.james.extra.PLAYLIST_ID", currentPlaylist.id);
                        }
                        playIntent.putExtra("com.belnorex.bible.king.james.extra.PLAYLIST_MANAGER_PREFIX", Audio178012_PlaylistManager.getKeyPrefix());
                        if (title != null && !title.isEmpty()) {
                            playIntent.putExtra("com.belnorex.bible.king.james.extra.TITLE", title);
                        }
                        // The reload intent lets the player reload the saved playlist file when it
                        // acts on the pending play.
                        Intent loadIntent = Audio178012_PlaylistManager.newLoadIntent(this, "Audio178012_playlist.json");
                        playIntent.putExtra("com.belnorex.bible.king.james.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
                        // The PendingIntent's flags are 0, and a null result falls through to the
                        // error toast.
                        PendingIntent service = PendingIntent.getService(this, requestCode, playIntent, 0);
                        if (service != null) {
                            // The bound service is called directly when available; otherwise a
                            // DOWNLOAD intent with the same autoplay data starts the service.
                            if (this.cacheService != null) {
                                this.cacheService.startDownload(audioItem.uri, false, true, service);
                            } else {
                                Intent downloadIntent = new Intent("com.belnorex.bible.king.james.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.belnorex.bible.king.james.extra.FROM_URI", audioItem.uri);
                                downloadIntent.putExtra("com.belnorex.bible.king.james.extra.AUTOPLAY", true);
                                downloadIntent.putExtra("com.belnorex.bible.king.james.extra.AUTOPLAY_INTENT", service);
                                startService(downloadIntent);
                            }
                            eventName();
                            getString(R.string.Audio178012_activity_title);
                            Analytics.trackEvent("Audio", "Play", "Audio178012");
                            return true;
                        }
                        Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                    }
                }
                return true;
            // Group 12 is a plain download, with autoplay false in the intent form. Live streams
            // and non-downloadable items are skipped.
            case 12:
                if (this.playlist != null) {
                    AudioItem audioItem = this.playlist.getItem(itemId);
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                        // The two branches do the same download by different routes: an intent
                        // when unbound, a direct call when bound.
                        if (this.cacheService == null) {
                            Intent downloadIntent = new Intent("com.belnorex.bible.king.james.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("com.belnorex.bible.king.james.extra.FROM_URI", audioItem.uri);
                            downloadIntent.putExtra("com.belnorex.bible.king.james.extra.AUTOPLAY", false);
                            startService(downloadIntent);
                        } else {
                            this.cacheService.download(audioItem.uri);
                        }
                    }
                }
                return true;
            // Cancelling needs a bound cache service; otherwise the selection does nothing.
            case 13:
                if (this.playlist != null && this.cacheService != null) {
                    AudioItem audioItem = this.playlist.getItem(itemId);
                    if (audioItem != null) {
                        this.cacheService.cancelDownload(audioItem.uri);
                    }
                }
                return true;
            // Groups 14 and 15 both simply play the row.
            case 14:
            case 15:
                playTrackAt(itemId);
                eventName();
                getString(R.string.Audio178012_activity_title);
                Analytics.trackEvent("Audio", "Play", "Audio178012");
                return true;
            // Pause and stop act only when the row is the current track of the playlist the player
            // holds, so another playlist's playback is not touched.
            case 16:
                if (this.playerService != null && this.playlist != null
                        && this.playlist.isSamePlaylist(this.playerService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
                    this.playerService.startIndex = 0;
                    this.playerService.setAutoResume(false);
                    startService(new Intent(this.playerService.getPauseAction(), null, this, this.playerService.getClass()));
                }
                return true;
            case 17:
                if (this.playerService != null && this.playlist != null
                        && this.playlist.isSamePlaylist(this.playerService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
                    this.playerService.startIndex = 0;
                    this.playerService.setAutoResume(false);
                    startService(new Intent(this.playerService.getStopAction(), null, this, this.playerService.getClass()));
                }
                return true;
            // Restart: the current track is sought to 0, and the cached size is reset to 0 when
            // the cache is bound. Another row only has its size reset, and only with a bound
            // cache. The list is redrawn only when something changed.
            case 18:
                if (this.playerService != null && this.playlist != null) {
                    boolean changed = false;
                    if (this.playlist.isSamePlaylist(this.playerService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
                        this.playerService.startIndex = 0;
                        this.playerService.setAutoResume(false);
                        this.playerService.seekTo(0);
                        if (this.cacheService != null) {
                            this.cacheService.setItemSize(this.playlist.getUri(itemId), 0);
                        }
                        changed = true;
                    } else if (this.cacheService != null) {
                        this.cacheService.setItemSize(this.playlist.getUri(itemId), 0);
                        changed = true;
                    }
                    if (changed) {
                        RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                return true;
            // Delete goes straight to the bound service, or through a DELETE intent when unbound.
            case 19:
                if (this.playlist != null) {
                    AudioItem audioItem = this.playlist.getItem(itemId);
                    if (audioItem != null) {
                        if (this.cacheService == null) {
                            Intent deleteIntent = new Intent("com.belnorex.bible.king.james.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            deleteIntent.putExtra("com.belnorex.bible.king.james.extra.FROM_URI", audioItem.uri);
                            startService(deleteIntent);
                        } else {
                            this.cacheService.deleteItem(audioItem.uri);
                        }
                    }
                }
                return true;
            default:
                return super.onContextItemSelected(menuItem);
        }
    }

    /**
     * Order matters: the controls are inflated before their buttons are looked up, the list is set
     * up before refreshTrackList can fill it, and saved state is read before choosing how to load
     * the playlist.
     */
    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
        setActivityTitle(R.string.Audio178012_activity_title);
        // setInflatedId(View.NO_ID) keeps the inflated root's own id.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(View.NO_ID);
            // If inflation gives no view, the stub is hidden and the lookups below find nothing.
            if (stub.inflate() == null) {
                stub.setVisibility(View.GONE);
            }
        }
        if (this.playButton == null) {
            this.playButton = (ImageButton) findViewById(R.id.play);
        }
        if (this.playButton != null) {
            this.playButton.setOnClickListener(this);
        }
        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (this.pauseButton != null) {
            this.pauseButton.setOnClickListener(this);
        }
        ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }
        ImageButton nextButton = (ImageButton) findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }
        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }
        ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }
        // The recycler view must exist in the layout; unlike the controls it is used without a
        // null check.
        this.recyclerView = (RecyclerView) findViewById(R.id.recycler);
        this.recyclerView.setHasFixedSize(true);
        this.layoutManager = new LinearLayoutManager(this);
        this.recyclerView.setLayoutManager(this.layoutManager);
        boolean restoringTrackInfo;
        // A saved bundle restores the dialog state, status text and refresh flags; without one the
        // loading below starts from defaults.
        if (bundle != null) {
            restoringTrackInfo = bundle.getBoolean("ShowingTrackInfo");
            this.showingTrackInfo = restoringTrackInfo;
            this.lastBadHtml = bundle.getString("LastBad7Html");
            this.pendingItem = (AudioItem) bundle.getParcelable("GettingTrackInfo");
            // A lookup in progress at save time counts as restoring track info, which changes the
            // reload age below.
            if (this.pendingItem != null) {
                restoringTrackInfo = true;
            }
            this.infoTitle = bundle.getString("TrackInfoTitle");
            this.infoAlbum = bundle.getString("TrackInfoAlbum");
            this.infoArtist = bundle.getString("TrackInfoArtist");
            this.infoYear = bundle.getString("TrackInfoYear");
            this.infoShoutcast = bundle.getString("TrackInfoShoutcast");
            this.infoDescription = bundle.getString("TrackInfoDescription");
            this.infoScrollY = bundle.getInt("TrackInfoScrollY", 0);
            this.currentTrackTitle = bundle.getString("StatusText");
            // The restored status text is put back into the title view at once.
            if (this.currentTrackTitle != null) {
                setTrackTitleText(this.currentTrackTitle);
            }
            this.startProgressWhenReady = bundle.getBoolean("StartProgressWhenActionReady");
            this.needRefreshAction = bundle.getBoolean("NeedRefreshAction");
            this.playlistExpandable = bundle.getBoolean("PlaylistIsExpandable");
        } else {
            restoringTrackInfo = false;
        }
        // Extras are read only on first creation, so recreation does not repeat an auto-play.
        Intent intent = getIntent();
        if (intent != null && bundle == null) {
            this.autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        this.autoPlayPending = false;
        // When the manager is not already loading, the playlist is either requested from it
        // (expandable) or built here from the resource arrays. While it is loading, the result
        // will arrive later as a broadcast.
        if (!Audio178012_PlaylistManager.isLoading(this)) {
            this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio178012_track_types, R.array.Audio178012_track_files);
            if (this.playlistExpandable) {
                this.needRefreshAction = true;
                // Max age is 86400000 ms, one day, in the normal case and 0 while the info dialog
                // is being shown or restored.
                loadPlaylistFile(!this.showingTrackInfo && !restoringTrackInfo ? 86400000L : 0L);
            } else {
                // Built in place: tracks come from the four arrays, modes from the effective
                // values, and the list is filled at once.
                Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
                playlistExpander.id = "Audio178012/playlist_133";
                Playlist.PlaylistExpander expander = playlistExpander.addTracks(this, R.array.Audio178012_track_files, R.array.Audio178012_track_titles, R.array.Audio178012_track_descriptions, R.array.Audio178012_track_types);
                expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
                expander.shuffleMode = effectiveShuffleMode();
                expander.repeatMode = effectiveRepeatMode();
                expander.ownerClass = getClass().getName();
                this.playlist = expander.build();
                refreshTrackList();
            }
        } else {
            // On recreation these flags came from the bundle; on a fresh start they are recomputed
            // from the track arrays.
            if (bundle == null) {
                this.needRefreshAction = this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio178012_track_types, R.array.Audio178012_track_files);
            }
            // The indicator request is deferred through startProgressWhenReady while the menu does not
            // exist yet.
            if (Audio178012_PlaylistManager.isExpanding(this)) {
                showRefreshProgress();
            }
        }
        setVolumeControlStream(3);
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        // The window manager's default display gives the rotation; a null display leaves it at -1.
        Display defaultDisplay = ((WindowManager) getSystemService("window")).getDefaultDisplay();
        if (defaultDisplay != null) {
            this.rotation = defaultDisplay.getRotation();
        }
        // -1 asks applyThemeColors to take the tint from the toolbar theme.
        applyThemeColors(-1);
    }

    /**
     * Dialog 2 shows track info and dialog 3 is the progress shown while it loads. Both are built
     * once and then refreshed by onPrepareDialog before each showing, which is why
     * prepareTrackInfoDialog removes dialog 2 to force a rebuild.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            // Track info dialog
            case 2:
                // The inflated view is kept for onPrepareDialog and for saving the scroll
                // position.
                this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this).setTitle(R.string.track_info_dialog_title).setView(this.trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override // android.content.DialogInterface.OnClickListener
                    public final void onClick(DialogInterface dialogInterface, int which) {
                        Audio178012.this.showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override // android.content.DialogInterface.OnCancelListener
                    public final void onCancel(DialogInterface dialogInterface) {
                        Audio178012.this.showingTrackInfo = false;
                    }
                }).create();
                break;
            // Progress shown while track info is loading
            case 3:
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling the progress dialog stops the lookup with interruption, clears the
                // pending item and removes the dialog, so the next request builds it fresh.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override // android.content.DialogInterface.OnCancelListener
                    public final void onCancel(DialogInterface dialogInterface) {
                        if (Audio178012.this.infoTaskRunner != null) {
                            Audio178012.this.infoTaskRunner.cancel(true);
                            Audio178012.this.infoTaskRunner = null;
                            Audio178012.this.pendingItem = null;
                            Audio178012.this.removeDialog(3);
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
     * The share item is forced into the action bar when allowed. The refresh item is kept only for
     * expandable playlists, and a progress request made before the menu existed is applied here.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.audio_list_options_menu, menu);
        if (this.showShareAction) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        // The item reference is kept so showRefreshProgress and hideRefreshProgress can reach it
        // later.
        if (this.needRefreshAction) {
            this.refreshMenuItem = menu.findItem(R.id.refresh);
            if (this.startProgressWhenReady) {
                showRefreshProgress();
            }
        } else {
            this.refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        // The base class's own menu hook finishes the menu and gives the return value.
        return super.createOptionsMenu(menuInflater, menu);
    }

    /**
     * The lookup task is cancelled so its callback does not post into a destroyed activity;
     * playerService is dropped after onStop has already unbound.
     */
    @Override
    public void onDestroy() {
        if (this.infoTaskRunner != null) {
            this.infoTaskRunner.cancel(true);
            this.infoTaskRunner = null;
        }
        this.pendingItem = null;
        this.playerService = null;
        super.onDestroy();
    }

    /**
     * Options menu actions. Refresh saves the list position, then asks for a fresh expansion.
     * Repeat items need a playlist. Share builds text from the player or the playlist. The shuffle
     * items return false, so the base class also sees them.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        boolean handled;
        switch (menuItem.getItemId()) {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            case R.id.refresh:
                // Saved first so the reloaded list can scroll back to the same row through
                // refreshTrackList.
                saveListPosition();
                startPlaylistExpand();
                eventName();
                getString(R.string.Audio178012_activity_title);
                Analytics.trackEvent("Audio", "Refresh", "Audio178012");
                Analytics.logEvent("Audio", "Refresh", null);
                handled = true;
                break;
            case R.id.repeat_mode_all:
                if (this.playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            case R.id.repeat_mode_off:
                if (this.playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            case R.id.repeat_mode_single:
                if (this.playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            case R.id.share:
                String shareText = "";
                // The player's now-playing text is preferred; the no-track placeholder is not
                // shared, and a remote current item adds its uri.
                if (this.playerService != null && this.playerService.hasTrack()) {
                    String nowPlaying = this.playerService.getNowPlayingText();
                    if (nowPlaying != null && nowPlaying.length() > 0 && !nowPlaying.equals(getString(R.string.no_track))) {
                        shareText = getString(R.string.listening_to, nowPlaying);
                    }
                    AudioItem currentItem = this.playerService.getCurrentItem();
                    if (currentItem != null && currentItem.isRemote()) {
                        if (shareText.length() > 0) {
                            shareText = shareText + " ";
                        }
                        shareText = shareText + currentItem.uri;
                    }
                } else if (this.playlist != null && this.playlist.getCurrentIndex() != -1) {
                    // Without a player track, the label comes from the playlist's current row when
                    // one is set.
                    shareText = buildNowPlayingLabel(this.playlist.getCurrentItem());
                }
                // An empty text falls back to the AdGate title for currentTrackIndex.
                String text = shareText.length() == 0 ? getString(R.string.listening_to, AdGate.getTitle(this, this.currentTrackIndex)) : shareText;
                Intent intent = new Intent("android.intent.action.SEND");
                intent.setType("text/plain");
                intent.putExtra("android.intent.extra.TEXT", text);
                startActivity(intent);
                handled = true;
                break;
            // Shuffle items change the mode silently and let the base class handle the item too.
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;
            case R.id.stop:
                if (this.playerService != null) {
                    startService(new Intent(this.playerService.getStopAction(), null, this, this.playerService.getClass()));
                }
                handled = true;
                break;
            default:
                handled = false;
                break;
        }
        // Unhandled items, and the shuffle items, go on to the base class.
        return handled || super.onOptionsItemSelected(menuItem);
    }

    /**
     * Saving here covers leaving the screen; activityRetained is reset so it is true only between
     * a retain call and the next pause.
     */
    @Override
    public void onPause() {
        super.onPause();
        saveListPosition();
        this.activityRetained = false;
    }

    /**
     * Fills dialog 2 from the info fields, showing each section only when it has text. For dialog
     * 3 it starts the lookup for pendingItem, choosing the loader by item kind.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == 2) {
            // Without showingTrackInfo or an inflated view, the dialog is shown with whatever it
            // held last.
            if (this.showingTrackInfo && this.trackInfoView != null) {
                TextView titleText = (TextView) this.trackInfoView.findViewById(R.id.title_text);
                if (titleText != null) {
                    titleText.setText(this.infoTitle != null && this.infoTitle.length() > 0 ? this.infoTitle : getString(R.string.track_has_no_title));
                }
                View artistHeading = this.trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = this.trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView) this.trackInfoView.findViewById(R.id.artist_text);
                // Each optional section shows or hides its heading, divider and text together;
                // artist, album and year are always empty after fillTrackInfo and so stay hidden.
                if (this.infoArtist != null && this.infoArtist.length() > 0) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (artistText != null) {
                        artistText.setText(this.infoArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.GONE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.GONE);
                    }
                    if (artistText != null) {
                        artistText.setVisibility(View.GONE);
                    }
                }
                View albumHeading = this.trackInfoView.findViewById(R.id.album_heading);
                View albumLine = this.trackInfoView.findViewById(R.id.album_line);
                TextView albumText = (TextView) this.trackInfoView.findViewById(R.id.album_text);
                if (this.infoAlbum != null && this.infoAlbum.length() > 0) {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.VISIBLE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.VISIBLE);
                    }
                    if (albumText != null) {
                        albumText.setText(this.infoAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.GONE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.GONE);
                    }
                    if (albumText != null) {
                        albumText.setVisibility(View.GONE);
                    }
                }
                View yearHeading = this.trackInfoView.findViewById(R.id.year_heading);
                View yearLine = this.trackInfoView.findViewById(R.id.year_line);
                TextView yearText = (TextView) this.trackInfoView.findViewById(R.id.year_text);
                if (this.infoYear != null && this.infoYear.length() > 0) {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.VISIBLE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.VISIBLE);
                    }
                    if (yearText != null) {
                        yearText.setText(this.infoYear);
                        yearText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.GONE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.GONE);
                    }
                    if (yearText != null) {
                        yearText.setVisibility(View.GONE);
                    }
                }
                View shoutcastHeading = this.trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = this.trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = (TextView) this.trackInfoView.findViewById(R.id.shoutcast_text);
                if (this.infoShoutcast != null && this.infoShoutcast.length() > 0) {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setText(this.infoShoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.GONE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.GONE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setVisibility(View.GONE);
                    }
                }
                View descriptionHeading = this.trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = this.trackInfoView.findViewById(R.id.description_line);
                TextView descriptionText = (TextView) this.trackInfoView.findViewById(R.id.description_text);
                if (this.infoDescription != null && this.infoDescription.length() > 0) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setText(this.infoDescription);
                        descriptionText.setVisibility(View.VISIBLE);
                        // The saved scroll position is applied only when a description exists,
                        // since that is the part long enough to scroll.
                        final ScrollView scrollView = (ScrollView) this.trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // Posted so the scroll runs after the dialog has laid out its content.
                            scrollView.post(new Runnable() {
                                @Override // java.lang.Runnable
                                public final void run() {
                                    scrollView.scrollTo(0, Audio178012.this.infoScrollY);
                                }
                            });
                        }
                        return;
                    }
                } else {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.GONE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.GONE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == 3) {
            // Three lookup paths: live streams use MetadataLoader, assets read their file
            // descriptor with AssetInfoTask, and everything else uses StreamInfoTask. Each is
            // stored in infoTaskRunner so cancel can reach it.
            final AudioItem audioItem = this.pendingItem;
            if (audioItem != null) {
                // Live streams are handled before the asset check, so a live stream is never
                // opened as an asset.
                if (audioItem.type.isLiveStream()) {
                    // A uri equal to lastBadHtml skips the network lookup and shows empty metadata
                    // at once.
                    if (hasNewErrorHtml(audioItem.uri)) {
                        this.pendingItem = audioItem;
                        MetadataLoader metadataLoader = new MetadataLoader(new Audio178012$16(this, audioItem));
                        this.infoTaskRunner = metadataLoader;
                        metadataLoader.execute(new String[]{audioItem.uri});
                        return;
                    }
                    // showTrackInfo posts the dialog swap to the handler.
                    showTrackInfo(audioItem, TrackMetadata2.empty());
                    return;
                }
                // Re-stored so the pending item is still set while the task runs.
                this.pendingItem = audioItem;
                MetadataCallback listener = new Audio178012$17(this, audioItem);
                // Assets are opened from the app's packaged files, joined to the playlist folder.
                if (audioItem.isAsset()) {
                    AssetInfoTask assetInfoTask = new AssetInfoTask(listener);
                    this.infoTaskRunner = assetInfoTask;
                    try {
                        String uri = audioItem.uri;
                        String folder = this.playlist != null ? this.playlist.folder : null;
                        // Asset path example: folder "audio" with uri "a.mp3" gives "audio/a.mp3".
                        // A null or empty folder uses the uri alone.
                        String path = folder != null && !"".equals(folder) ? folder + "/" + uri : uri;
                        assetInfoTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                        return;
                    } catch (IOException e) {
                        // If the asset cannot be opened, the task never starts, so its fields are
                        // cleared here and a runnable is posted to the handler.
                        e.printStackTrace();
                        this.infoTaskRunner = null;
                        this.pendingItem = null;
                        if (this.handler != null) {
                            this.handler.post(new Audio178012$18(this, audioItem));
                        }
                        return;
                    }
                }
                // Non-asset, non-live items are looked up by uri.
                StreamInfoTask streamInfoTask = new StreamInfoTask(listener);
                this.infoTaskRunner = streamInfoTask;
                streamInfoTask.execute(new String[]{audioItem.uri});
                return;
            }
            // A missing item also posts to the handler and logs the failure.
            if (this.handler != null) {
                this.handler.post(new Audio178012$19(this));
            }
            Analytics.logEvent("Audio", "Show Track Info", "Error (AudioItem null)");
        }
    }

    /**
     * Ticks the shuffle and repeat submenu entries that match the effective modes before each
     * showing of the menu.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleItem != null) {
            SubMenu subMenu = shuffleItem.getSubMenu();
            if (subMenu != null) {
                MenuItem checkedItem = subMenu.findItem(effectiveShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL
                        ? R.id.shuffle_mode_off
                        : R.id.shuffle_mode_on);
                if (checkedItem != null) {
                    checkedItem.setChecked(true);
                }
            }
        }
        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null) {
            SubMenu subMenu = repeatItem.getSubMenu();
            if (subMenu != null) {
                // ONE_TRACK ticks single, ALL_TRACKS ticks all, and OFF or any other value ticks
                // off.
                Playlist.RepeatMode repeatMode = effectiveRepeatMode();
                int checkedId = R.id.repeat_mode_off;
                switch (repeatMode) {
                    case ONE_TRACK:
                        checkedId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        checkedId = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }
                MenuItem checkedItem = subMenu.findItem(checkedId);
                if (checkedItem != null) {
                    checkedItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Request codes 1 to 3 are the pending modes from requestWriteStorage; a 0 result is the
     * platform's granted value. Denial or an empty result array does nothing.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                // The stored item index is used, since the request carries only the mode.
                if (grantResults.length > 0 && grantResults[0] == 0) {
                    setAsRingtone(this.pendingItemIndex, 1);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == 0) {
                    setAsRingtone(this.pendingItemIndex, 2);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == 0) {
                    setAsRingtone(this.pendingItemIndex, 4);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        // Reset after every result, including codes passed to the base class.
        this.pendingMode = -1;
        this.pendingItemIndex = -1;
    }

    /**
     * Coming back from another screen, an expandable playlist is refreshed: a playlist last left
     * expanded is expanded again, and one last left saved is reloaded with a one-day max age.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (this.playlistExpandable) {
            AdManager.refresh();
            // Any other status leaves the current playlist as it is.
            PlaylistStatus status = Audio178012_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                startPlaylistExpand();
                return;
            }
            if (status == PlaylistStatus.SAVED) {
                // One day is 86400000 ms, the same age onCreate uses for a normal start.
                loadPlaylistFile(86400000L);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle bundle) {
        super.onRestoreInstanceState(bundle);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Marks the activity as kept across a configuration change; the base class supplies the
     * retained object.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        this.activityRetained = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Stores what onCreate reads back: the lookup in progress, dialog fields and scroll, refresh
     * flags and the status text.
     */
    @Override
    public void onSaveInstanceState(Bundle bundle) {
        super.onSaveInstanceState(bundle);
        if (this.pendingItem != null) {
            bundle.putParcelable("GettingTrackInfo", this.pendingItem);
        }
        bundle.putString("LastBad7Html", this.lastBadHtml);
        bundle.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
        // The scroll is read from the live view only while the info dialog is showing; otherwise
        // the key is left out and onCreate restores 0.
        if (this.showingTrackInfo && this.trackInfoView != null) {
            View scrollView = this.trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                this.infoScrollY = scrollView.getScrollY();
                bundle.putInt("TrackInfoScrollY", this.infoScrollY);
            }
        }
        bundle.putString("TrackInfoTitle", this.infoTitle);
        bundle.putString("TrackInfoAlbum", this.infoAlbum);
        bundle.putString("TrackInfoArtist", this.infoArtist);
        bundle.putString("TrackInfoYear", this.infoYear);
        bundle.putString("TrackInfoShoutcast", this.infoShoutcast);
        bundle.putString("TrackInfoDescription", this.infoDescription);
        bundle.putBoolean("StartProgressWhenActionReady", this.startProgressWhenReady);
        bundle.putBoolean("NeedRefreshAction", this.needRefreshAction);
        bundle.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
        bundle.putString("StatusText", this.currentTrackTitle);
    }

    /**
     * Binds the player and the cache service and registers the three local receivers, each guarded
     * so a second onStart without onStop does nothing twice, then brings the controls up to date.
     */
    @Override
    public void onStart() {
        super.onStart();
        this.playerType = PodcastPreferences.getPlayerType(this);
        // The START action intent is used for binding; the connection callback does the playlist
        // reconciliation.
        if (!this.serviceBound && !this.serviceBinding) {
            this.serviceBinding = true;
            Intent intent = new Intent("com.belnorex.bible.king.james.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.belnorex.bible.king.james.extra.PLAYER_TYPE", 0);
            bindService(intent, this.serviceConnection, Context.BIND_AUTO_CREATE);
        }
        // Only cacheBound is checked, which is set in the connection callback, so a second call
        // before connecting binds again.
        if (!this.cacheBound) {
            bindService(new Intent(this, AudioCacheService.class), this.cacheConnection, Context.BIND_AUTO_CREATE);
        }
        // Player broadcasts: state, now-playing text, position, track change and error.
        // AudioServiceReceiver ignores all of them unless the player holds this playlist.
        if (this.audioReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.belnorex.bible.king.james.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.belnorex.bible.king.james.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.belnorex.bible.king.james.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.belnorex.bible.king.james.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.belnorex.bible.king.james.broadcast.ERROR");
            intentFilter.addCategory("android.intent.category.DEFAULT");
            this.audioReceiver = new AudioServiceReceiver();
            if (this.audioReceiver != null) {
                this.broadcastManager.registerReceiver(this.audioReceiver, intentFilter);
            }
        }
        if (this.ringtoneReceiver == null) {
            IntentFilter intentFilter2 = new IntentFilter("com.belnorex.bible.king.james.SetRingtoneService.RINGTONE_SET");
            intentFilter2.addAction("com.belnorex.bible.king.james.SetRingtoneService.ERROR");
            intentFilter2.addCategory("android.intent.category.DEFAULT");
            this.ringtoneReceiver = new SetRingtoneReceiver();
            if (this.ringtoneReceiver != null) {
                this.broadcastManager.registerReceiver(this.ringtoneReceiver, intentFilter2);
            }
        }
        if (this.playlistReceiver == null) {
            IntentFilter intentFilter3 = new IntentFilter("com.belnorex.bible.king.james.Audio178012.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter3.addAction("com.belnorex.bible.king.james.Audio178012.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter3.addAction("com.belnorex.bible.king.james.Audio178012.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter3.addAction("com.belnorex.bible.king.james.Audio178012.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter3.addAction("com.belnorex.bible.king.james.Audio178012.PlaylistManager.broadcast.ERROR");
            intentFilter3.addCategory("android.intent.category.DEFAULT");
            this.playlistReceiver = new PlaylistManagerReceiver();
            if (this.playlistReceiver != null) {
                this.broadcastManager.registerReceiver(this.playlistReceiver, intentFilter3);
            }
        }
        // Runs before the player connects, so it usually shows the idle bar until
        // onServiceConnected updates it.
        updateMusicControls();
    }

    /**
     * Undoes onStart: saves an expandable playlist unless a save is already running, cancels the
     * cache sync, unbinds both services, unregisters the receivers, then stops blinking and drops
     * cached views.
     */
    @Override
    public void onStop() {
        super.onStop();
        // Skipped while a save is in progress.
        if (this.playlistExpandable && !Audio178012_PlaylistManager.isSaving(this)) {
            savePlaylistToFile();
        }
        if (this.cacheSyncTask != null) {
            this.cacheSyncTask.cancel(true);
            this.cacheSyncTask = null;
        }
        // Unbinds even if the connection never completed, since serviceBinding is set at the bind
        // call.
        if (this.serviceBound || this.serviceBinding) {
            unbindService(this.serviceConnection);
            this.serviceBound = false;
            this.serviceBinding = false;
        }
        if (this.cacheBound) {
            unbindService(this.cacheConnection);
            this.cacheBound = false;
        }
        if (this.audioReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.audioReceiver);
            this.audioReceiver = null;
        }
        if (this.ringtoneReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.ringtoneReceiver);
            this.ringtoneReceiver = null;
        }
        if (this.playlistReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.playlistReceiver);
            this.playlistReceiver = null;
        }
        stopBlinking();
        // The next onStart looks these views up again.
        this.trackTitleView = null;
        this.seekBar = null;
        // Also clears the deferred progress flag, so a later menu does not start in progress.
        hideRefreshProgress();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override // android.content.BroadcastReceiver
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!"com.belnorex.bible.king.james.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.belnorex.bible.king.james.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Takes the playlist manager's results. Loaded and expanded playlists replace the activity's
     * playlist, keep the effective modes and are synced with the player. A failed load starts an
     * expansion, and an expansion error hides the progress.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override // android.content.BroadcastReceiver
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            boolean updateService = true;
            if ("com.belnorex.bible.king.james.Audio178012.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Decided before the playlist is replaced: the player gets the new playlist only
                // if it exists and holds no playlist or the same one as the old activity playlist.
                if (Audio178012.this.playerService == null
                        || (Audio178012.this.playerService.getPlaylist() != null && !Audio178012.this.playerService.getPlaylist().isSamePlaylist(Audio178012.this.playlist))) {
                    updateService = false;
                }
                Playlist.RepeatMode effectiveRepeatMode = Audio178012.this.effectiveRepeatMode();
                Playlist.ShuffleMode effectiveShuffleMode = Audio178012.this.effectiveShuffleMode();
                // The manager shares its result through a static slot, not through the intent.
                Playlist currentPlaylist = Audio178012_PlaylistManager.getCurrentPlaylist();
                if (currentPlaylist != null) {
                    Audio178012.this.playlist = currentPlaylist;
                    Audio178012.this.playlist.repeatMode = effectiveRepeatMode;
                    Audio178012.this.playlist.shuffleMode = effectiveShuffleMode;
                    // syncServicePlaylist may already hand the playlist to the player; the
                    // updateService step below repeats that for the same condition.
                    Audio178012.this.syncServicePlaylist(Audio178012.this.playlist);
                    Audio178012.this.refreshTrackList();
                    Audio178012.this.updateModeIcons();
                    // A loaded playlist is written back to the file straight away.
                    Audio178012.this.savePlaylistToFile();
                    // updateService stays true only when playerService is non-null, so this call
                    // cannot reach a null player.
                    if (updateService) {
                        Audio178012.this.playerService.setPlaylist(Audio178012.this.playlist);
                        Audio178012.this.playerService.startIndex = 0;
                    }
                    Audio178012.this.updateMusicControls();
                    if (Audio178012.this.playerService != null && Audio178012.this.isPlayingPlaylist()
                            && Audio178012.this.playerService.getState() == AudioService.PlaybackState.Paused) {
                        Audio178012.this.startBlinking();
                    }
                }
                return;
            }
            // No saved file could be used, so the playlist is built from the resource arrays
            // instead.
            if ("com.belnorex.bible.king.james.Audio178012.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                Audio178012.this.startPlaylistExpand();
                return;
            }
            // Same handling as a load, without the save (the expansion already asked for one) and
            // with the refresh progress hidden whether or not a playlist arrived.
            if ("com.belnorex.bible.king.james.Audio178012.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                if (Audio178012.this.playerService == null
                        || (Audio178012.this.playerService.getPlaylist() != null && !Audio178012.this.playerService.getPlaylist().isSamePlaylist(Audio178012.this.playlist))) {
                    updateService = false;
                }
                Playlist.RepeatMode effectiveRepeatMode = Audio178012.this.effectiveRepeatMode();
                Playlist.ShuffleMode effectiveShuffleMode = Audio178012.this.effectiveShuffleMode();
                Playlist currentPlaylist = Audio178012_PlaylistManager.getCurrentPlaylist();
                if (currentPlaylist != null) {
                    Audio178012.this.playlist = currentPlaylist;
                    Audio178012.this.playlist.repeatMode = effectiveRepeatMode;
                    Audio178012.this.playlist.shuffleMode = effectiveShuffleMode;
                    Audio178012.this.syncServicePlaylist(Audio178012.this.playlist);
                    Audio178012.this.refreshTrackList();
                    Audio178012.this.updateModeIcons();
                    if (updateService) {
                        Audio178012.this.playerService.setPlaylist(Audio178012.this.playlist);
                        Audio178012.this.playerService.startIndex = 0;
                    }
                }
                // Hidden even if the manager returned no playlist, so the indicator never stays
                // on.
                Audio178012.this.hideRefreshProgress();
                return;
            }
            // Saved broadcasts need no action. Errors carry a status name, and only
            // ERROR_EXPANDING hides the progress.
            if (!"com.belnorex.bible.king.james.Audio178012.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.belnorex.bible.king.james.Audio178012.PlaylistManager.broadcast.ERROR".equals(action)) {
                String stringExtra = intent.getStringExtra("com.belnorex.bible.king.james.PlaylistManager.extra.STATUS");
                if (stringExtra != null) {
                    switch (PlaylistStatus.valueOf(stringExtra)) {
                        case ERROR_EXPANDING:
                            Audio178012.this.hideRefreshProgress();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override // android.content.BroadcastReceiver
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Mirrors the player's broadcasts into the bar, but only while the player holds this playlist,
     * so another playlist's playback never changes this screen.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override // android.content.BroadcastReceiver
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Checked before any action, so position and error broadcasts for another playlist are
            // dropped too.
            if (!Audio178012.this.isPlayingPlaylist()) {
                return;
            }
            if ("com.belnorex.bible.king.james.broadcast.STATE_CHANGED".equals(action)) {
                String stringExtra = intent.getStringExtra("com.belnorex.bible.king.james.extra.STATE");
                intent.getIntExtra("com.belnorex.bible.king.james.extra.PLAYER_TYPE", 0);
                // The state string must name a PlaybackState constant, or valueOf throws.
                // Preparing shows pause with time 0:00, Stopped resets the bar, Playing refreshes
                // everything, Paused shows play and starts blinking.
                switch (AudioService.PlaybackState.valueOf(stringExtra)) {
                    case Preparing:
                        if (Audio178012.this.playerService != null) {
                            Audio178012.this.setTrackTitleText(Audio178012.this.playerService.getNowPlayingText());
                        }
                        Audio178012.this.updatePlayPauseButtons(true);
                        Audio178012.this.stopBlinking();
                        if (Audio178012.this.seekBar != null) {
                            Audio178012.this.seekBar.setProgress(0);
                        }
                        Audio178012.this.setCurrentTimeText("0:00");
                        break;
                    case Stopped:
                        Audio178012.this.resetSeekBar();
                        Audio178012.this.updatePlayPauseButtons(false);
                        Audio178012.this.stopBlinking();
                        // A stopped track's title is blanked, except the no-track placeholder,
                        // which stays.
                        if (Audio178012.this.currentTrackTitle != null && !Audio178012.this.currentTrackTitle.equals(Audio178012.this.getString(R.string.no_track))) {
                            Audio178012.this.setTrackTitleText("");
                        }
                        break;
                    case Playing:
                        Audio178012.this.updateMusicControls();
                        Audio178012.this.updatePlayPauseButtons(true);
                        Audio178012.this.stopBlinking();
                        break;
                    case Paused:
                        Audio178012.this.updatePlayPauseButtons(false);
                        Audio178012.this.startBlinking();
                        break;
                    default:
                        break;
                }
                // The list is redrawn after every state change so row indicators follow the
                // player.
                RecyclerView.Adapter adapter = Audio178012.this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                return;
            }
            // Position broadcasts move the bar and the label without the polling loop.
            if ("com.belnorex.bible.king.james.broadcast.POSITION_CHANGED".equals(action)) {
                if (Audio178012.this.seekBar != null) {
                    int intExtra = intent.getIntExtra("com.belnorex.bible.king.james.extra.SEEK_POSITION", 0);
                    Audio178012.this.seekBar.setProgress(intExtra);
                    Audio178012.this.setCurrentTimeText(TimeFormatter.format(intExtra));
                }
                return;
            }
            // Empty text becomes the no-track placeholder. While the player is stopped, text that
            // arrives after a real title was shown is blanked, matching the Stopped handling.
            if ("com.belnorex.bible.king.james.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlaying = intent.getStringExtra("com.belnorex.bible.king.james.extra.NOW_PLAYING_TEXT");
                if (nowPlaying != null && nowPlaying.length() != 0) {
                    // getState is asked directly because the state broadcast may not have arrived
                    // yet.
                    if (Audio178012.this.playerService != null && Audio178012.this.playerService.getState() == AudioService.PlaybackState.Stopped
                            && Audio178012.this.currentTrackTitle != null
                            && !Audio178012.this.currentTrackTitle.equals(Audio178012.this.getString(R.string.no_track))) {
                        nowPlaying = "";
                    }
                } else {
                    // An empty now-playing text is shown as the placeholder, not blank.
                    nowPlaying = Audio178012.this.getString(R.string.no_track);
                }
                Audio178012.this.setTrackTitleText(nowPlaying);
                return;
            }
            // Track-change broadcasts need no action here; errors put their message into the title
            // line.
            if (!"com.belnorex.bible.king.james.broadcast.TRACK_CHANGED".equals(action)
                    && "com.belnorex.bible.king.james.broadcast.ERROR".equals(action)) {
                String errorMessage = intent.getStringExtra("com.belnorex.bible.king.james.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    Audio178012.this.setTrackTitleText(errorMessage);
                }
            }
        }
    }

    // Brings the cache states of the playlist items in line with the files and the player.
    final class CacheSyncTask extends AsyncTask<Object, Object, Boolean> {
        /**
         * Set by the caller before execute; the background work reads the activity's fields
         * through it.
         */
        Audio178012 activity;

        /**
         * Runs off the main thread and returns whether any cache record changed, which
         * onPostExecute uses to redraw the list. Cancellation is checked on every item, so onStop
         * can stop it partway.
         */
        @Override // android.os.AsyncTask
        protected final Boolean doInBackground(Object... params) {
            Playlist playlist = activity.playlist;
            AudioService playerService = activity.playerService;
            boolean changed = false;
            // Needs a playlist and a bound cache service; otherwise it returns false and nothing
            // is redrawn.
            if (playlist != null && activity.cacheService != null) {
                boolean cachingEnabled = CacheSettings.isCacheEnabled();
                boolean autoDownload = CacheSettings.isAutoDownloadEnabled();
                if (playerService != null) {
                    // With a player, the item it plays is found only when it holds this playlist;
                    // otherwise an empty item stands in, which no row matches.
                    boolean isCurrent = activity.playlist.isSamePlaylist(playerService.getPlaylist());
                    // The empty item means isPlayingItem is false for every row.
                    AudioItem playingItem = isCurrent ? playerService.getCurrentItem() : AudioItem.empty();
                    int count = activity.playlist.size();
                    changed = false;
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem audioItem = activity.playlist.getItem(i);
                        if (audioItem != null) {
                            String uri = audioItem.uri;
                            boolean isPlayingItem = audioItem.isSameAs(playingItem);
                            // Only items the cache service knows are corrected.
                            if (activity.cacheService.isAvailable(uri)) {
                                CacheItem cacheItem = activity.cacheService.getItem(uri);
                                // A cached flag stays only while caching is on and the file
                                // exists; a downloaded but unflagged item is flagged if its file
                                // exists and otherwise reset to NONE. Example: caching turned off
                                // clears the flag on every cached row.
                                if (cacheItem.cached) {
                                    if (!(cachingEnabled && activity.isCachedFileAvailable(cacheItem.fileName))) {
                                        activity.cacheService.setItemFlag(uri, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    // A downloaded item whose file is gone drops back to NONE.
                                    if (cachingEnabled && activity.isCachedFileAvailable(cacheItem.fileName)) {
                                        activity.cacheService.setItemFlag(uri, true);
                                    } else {
                                        activity.cacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                                // This state comes from the record fetched before the updates
                                // above.
                                CacheItem.CacheState cacheState = cacheItem.state;
                                // With auto-download on, queued downloadable items that are not
                                // live streams are started here.
                                if (autoDownload && cacheState == CacheItem.CacheState.QUEUED) {
                                    if (audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                                        activity.cacheService.download(audioItem.uri);
                                    }
                                } else if ((cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING) && (!isCurrent || !isPlayingItem)) {
                                    // Rows marked playing or streaming that the player is no
                                    // longer on are set to STOPPED.
                                    activity.cacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            // The row the player is on gets STREAMING, PLAYING or PAUSED from the
                            // player's live state.
                            if (isCurrent && isPlayingItem) {
                                if (playerService.isPlaying()) {
                                    if (playerService.isStreaming()) {
                                        activity.cacheService.setItemStatus(uri, CacheItem.CacheState.STREAMING);
                                    } else {
                                        activity.cacheService.setItemStatus(uri, CacheItem.CacheState.PLAYING);
                                    }
                                } else {
                                    // A current row that is neither playing nor paused keeps its
                                    // status and is not counted as a change.
                                    if (!playerService.isPaused()) {
                                        continue;
                                    }
                                    activity.cacheService.setItemStatus(uri, CacheItem.CacheState.PAUSED);
                                }
                                changed = true;
                            }
                        }
                    }
                } else {
                    // Without a player only the cached flags are corrected; play states are left
                    // as they are.
                    int count = activity.playlist.size();
                    changed = false;
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem audioItem = activity.playlist.getItem(i);
                        if (audioItem != null) {
                            String uri = audioItem.uri;
                            if (activity.cacheService.isAvailable(uri)) {
                                CacheItem cacheItem = activity.cacheService.getItem(uri);
                                // A cached row with caching on and its file present is left alone.
                                if (cacheItem.cached) {
                                    if (cachingEnabled && activity.isCachedFileAvailable(cacheItem.fileName)) {
                                        continue;
                                    }
                                    activity.cacheService.setItemFlag(uri, false);
                                } else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (cachingEnabled && activity.isCachedFileAvailable(cacheItem.fileName)) {
                                        activity.cacheService.setItemFlag(uri, true);
                                    } else {
                                        activity.cacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                }
                                changed = true;
                            }
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService service = activity.cacheService;
            }
            return changed;
        }

        @Override // android.os.AsyncTask
        protected final void onCancelled() {
        }

        /**
         * Runs on the main thread; a cancelled task or one with no changes leaves the list as it
         * is.
         */
        @Override // android.os.AsyncTask
        protected final void onPostExecute(Boolean changed) {
            if (!isCancelled() && changed && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
