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

import com.belnorex.bible.king.james.AudioService.PlaybackState;
import com.belnorex.bible.king.james.Playlist.RepeatMode;
import com.belnorex.bible.king.james.Playlist.ShuffleMode;

import java.io.File;
import java.io.IOException;

/**
 * Acts as its own click listener for the control buttons and as the row click and context menu
 * listener of the AudioListAdapter it creates in setupAdapter.
 */
public class Audio177972 extends AndromoActivity
        implements AudioListAdapter.ItemClickListener, View.OnClickListener, AudioListAdapter.ContextMenuListener {
    /* Activity things */
    private static boolean initialized = true;
    /**
     * One helper instance is shared by every instance of this activity; checkAccess asks it
     * whether the "none" key is enabled.
     */
    private static AndromoActivity.ActivityHelper activityHelper = new AndromoActivity.ActivityHelper();

    /**
     * These three codes are used both as the runtime permission request codes and as the resultId
     * that requestRingtonePermission maps to the sound type passed to setAsSound.
     */
    private final static int REQUEST_WRITE_EXTERNAL_STORAGE_FOR_RINGTONE = 1;
    private final static int REQUEST_WRITE_EXTERNAL_STORAGE_FOR_NOTIFICATION = 2;
    private final static int REQUEST_WRITE_EXTERNAL_STORAGE_FOR_ALARM = 3;

    /**
     * Request code for the system write-settings screen; onActivityResult uses it to resume the
     * remembered sound request once the user comes back.
     */
    private final static int REQUEST_CODE_SYSTEM_SETTINGS_MANAGE_WRITE = 50;

    /**
     * permissionRequest and permissionItem remember which sound request (one of the codes above)
     * and which playlist index are in flight while the rationale dialog, the permission prompt or
     * the settings screen is open; -1 in either means nothing is pending, and each outcome resets
     * both to -1.
     */
    private int permissionRequest = -1;
    private int permissionItem = -1;

    /* Track info */
    int trackIndex = -1;

    /* Layout */
    private int controlsBackground;

    /* Player stuff */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * Set when refresh progress is asked for before the options menu has created the refresh item;
     * onCreateOptionsMenu starts the progress once the item exists. It is kept across recreation
     * through the instance state.
     */
    private boolean startProgressWhenReady;

    /* Playlist things */
    private boolean needRefreshAction;

    /**
     * Inflated once in onCreateDialog for DLG_TRACK_INFO and filled in onPrepareDialog from the
     * trackInfo fields below.
     */
    private View trackInfoView;
    /**
     * True while the track info dialog should be on screen; the dialog's OK button and cancel
     * clear it. After recreation it forces onCreate to load the playlist with a max age of zero.
     */
    boolean showingTrackInfo;
    /**
     * Text shown by the track info dialog; for each of these a null or empty value hides that
     * section's heading, divider line and text view in onPrepareDialog.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Scroll offset of the dialog's scroll view, read in onSaveInstanceState while the dialog
     * shows and reapplied after layout in onPrepareDialog; set to 0 whenever new info is shown.
     */
    int trackInfoScrollY;
    /**
     * Item whose info is being fetched: the context menu sets it before
     * showDialog(DLG_GETTING_TRACK_INFO) and onPrepareDialog reads it to start the lookup. It is
     * saved as a parcelable, so a lookup interrupted by recreation starts again when the managed
     * dialog is restored.
     */
    AudioItem pendingTrackItem;
    /**
     * The running lookup; it is cancelled when the progress dialog is cancelled or the activity is
     * destroyed, and cleared when results arrive.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Uri of the last live stream whose metadata lookup failed with one of the codes checked in
     * TrackInfoResultListener.onError; onPrepareDialog skips the lookup for that uri and shows the
     * item without metadata. volatile makes a write from any thread visible to the next read.
     */
    volatile String lastBadHtml;

    /**
     * Null whenever the options menu has no refresh action, which start and stopRefreshProgress
     * check before touching it.
     */
    private MenuItem refreshMenuItem;

    /**
     * Last text passed to setTrackTitle, kept even when the title view is missing; it is saved
     * across recreation and compared with the no_track string in several places to decide whether
     * to overwrite the title.
     */
    private String statusText;
    /**
     * recyclerView must exist in the layout: onCreate calls it without a null check, and the list
     * adapter it holds is the one playTrack reads items from.
     */
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * The activity's playlist; it can be replaced by the service's copy in onServiceConnected or
     * by the manager's loaded or expanded copy in PlaylistManagerReceiver, and it stays null until
     * loading finishes when the tracks are expandable.
     */
    private Playlist playlist;
    /**
     * True when the track resources can be expanded by the playlist manager; it switches on load,
     * refresh, save on stop and re-expansion on restart.
     */
    private boolean playlistExpandable;
    /**
     * When true, the first bind or adapter setup starts track 0 if the service is free; every path
     * that acts on it resets it to false.
     */
    private boolean pendingAutoPlay;
    /**
     * Set true when a configuration instance is retained and back to false in onPause.
     */
    private boolean retainingConfig;

    /**
     * One Toast reused by showToast, so quick mode changes replace its text instead of queueing
     * new toasts.
     */
    private Toast toast = null;

    /**
     * activeColor and inactiveColor start as the same default and are overwritten by applyColors;
     * the mode icons use inactiveColor when off and activeColor when on.
     */
    private int activeColor = 0xdfffffff;
    private int inactiveColor = 0xdfffffff;

    /* Service things */
    private AudioService audioService;
    /**
     * bindingPending is set before bindService so a second onStart does not bind again while the
     * first connection is still on its way; onStop unbinds if either flag is set and clears both.
     */
    private boolean serviceBound = false;
    private boolean bindingPending = false;
    /**
     * Runs on each bind: it stores the service, refreshes the controls, restarts the blink for a
     * paused track of our playlist, reconciles the two playlists and honours any pending autoplay
     * request.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder serviceBinder) {
            // The service hands over a ServiceBinder whose serviceRef.get() result may be null;
            // the checks below allow for that.
            ServiceBinder binder = (ServiceBinder) serviceBinder;
            audioService = (AudioService) binder.serviceRef.get();
            serviceBound = true;

            refreshPlaybackUi();

            if (audioService != null) {
                // onStop stopped the blink, so it is started again here when the service is still
                // paused on this activity's playlist.
                if (isPlayingOurPlaylist()) {
                    if (audioService.getState() == PlaybackState.Paused) {
                        if (blinkTimer != null) {
                            blinkTimer.start();
                        }
                    }
                }
            }

            // If the service already holds a non-empty copy of the same playlist, the activity
            // adopts that object so the current index and order match; if the service holds
            // nothing, it gets the activity's playlist; a different non-empty playlist in the
            // service is left untouched.
            if (playlist != null) {
                if (audioService != null) {
                    Playlist servicePlaylist = audioService.getPlaylist();
                    if (servicePlaylist != null && servicePlaylist.size() != 0) {
                        if (playlist.isSamePlaylist(servicePlaylist)) {
                            // Use the service's copy of the same playlist.
                            playlist = servicePlaylist;
                            audioService.startIndex = 0;
                            audioService.setAutoResume(false);

                            AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.setPlaylist(servicePlaylist);
                            }
                        }
                    } else {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                        audioService.setAutoResume(false);
                    }

                    // An AutoPlayTrack index from the launching intent wins over pendingAutoPlay;
                    // both are cleared after use so the track starts only once per bind.
                    if (autoPlayTrack >= 0) {
                        playTrack(autoPlayTrack);
                        autoPlayTrack = -1;
                        pendingAutoPlay = false;
                    } else if (pendingAutoPlay) {
                        playTrack(0);
                        pendingAutoPlay = false;
                    }
                }
            }

            // The icons are refreshed now because getShuffleMode and getRepeatMode can fall back
            // to the service's values, which only became available with this connection.
            updateShuffleIcon(getShuffleMode());
            updateRepeatIcon(getRepeatMode());
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            // Only the flag is cleared; audioService keeps its last reference until onDestroy.
            serviceBound = false;
        }
    };

    /* Receivers registered with the local broadcast manager. */
    private LocalBroadcastManager localBroadcastManager;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;

    /* Things needed for the seek bar and playback position counter. */
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;

    /**
     * Phase of the blink: each tick shows the time when true, hides it when false, then flips the
     * value.
     */
    private boolean blinkVisible;
    // Toggles the current time text on and off.
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            // The time view is looked up lazily by setCurrentTimeText, so the blink does nothing
            // until it has been found.
            if (currentTimeView != null) {
                if (blinkVisible) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Created on the thread that builds the activity; track info results are posted to it so the
     * dialog work runs there.
     */
    private final Handler handler = new Handler();
    /**
     * Reschedules itself every 1000 ms through the seek bar while the service is playing, and
     * stops once playback ends or onStop nulls seekBar. A position of -1 means unknown, and the
     * time label then shows DEFAULT_TIME.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int pos = audioService.getPosition();
                    if (pos != -1) {
                        seekBar.setProgress(pos);
                        setCurrentTimeText(TimeFormatter.format(pos));
                    } else {
                        seekBar.setProgress(pos);
                        setCurrentTimeText(DEFAULT_TIME);
                    }

                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                }
            }
        }
    };

    private boolean cacheBound;
    private AudioCacheService audioCacheService;
    /**
     * On connect the cache service is pointed at the shared "audio_cache.dat" file before
     * "Audio177972_cache.dat" is passed to mergeAndDelete, and only then does a CacheSyncTask
     * reconcile the playlist's cache entries in the background.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder binder) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            cacheBound = true;
            audioCacheService.setCurrentFile("audio_cache.dat");
            audioCacheService.mergeAndDelete("Audio177972_cache.dat");
            cacheSyncTask = new CacheSyncTask();
            cacheSyncTask.activity = Audio177972.this;
            cacheSyncTask.execute();
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            cacheBound = false;
            // Dropping the loader here means the next connection starts without it.
            trackInfoLoader = null;
        }
    };

    /**
     * The background reconciliation started on cache connect; onStop cancels it so it stops
     * walking the playlist.
     */
    private CacheSyncTask cacheSyncTask;
    private TrackInfoLoader trackInfoLoader;

    /* Context menu options */
    private boolean notificationAllowed = false;
    /**
     * Only options whose flag is true are added to the context menu by onCreateItemContextMenu and
     * acted on in onContextItemSelected; with these values only sharing is offered.
     */
    private boolean ringtoneAllowed = false;
    private boolean alarmAllowed = false;
    private boolean shareAllowed = true;
    private boolean showShareOption = true;

    /* Playlist intent (if any) */
    private int autoPlayTrack = -1;
    /**
     * Screen rotation recorded in onCreate from the default display, or -1 when no display is
     * returned.
     */
    private int displayRotation = -1;

    /**
     * Activity class names come from the activity_000_classes string array resource.
     */
    @Override
    public final String[] getActivityClasses() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected final String getActivityType() {
        return "Audio";
    }


    /**
     * Called when the user returns from the write-settings screen: if writing is now allowed, the
     * remembered request moves on to the storage permission step, otherwise it is forgotten. super
     * still gets the result so the base activity sees every request code.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case REQUEST_CODE_SYSTEM_SETTINGS_MANAGE_WRITE: {
                if (canWriteSettings()) {
                    if (permissionRequest != -1 && permissionItem != -1) {
                        requestRingtonePermission(permissionRequest, permissionItem);
                    }
                } else {
                    permissionRequest = -1;
                    permissionItem = -1;
                }
                break;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Dispatches the control buttons by view id; playback commands go to the service as intents
     * through startService rather than direct calls.
     */
    @Override
    public void onClick(View v) {
        if (v != null) {
            int id = v.getId();
            if (id == R.id.play) {
                if (audioService != null) {
                    // Play hands the activity's playlist to the service and starts at the
                    // playlist's current index, or 0 with no playlist; player type 0 is sent with
                    // every play intent built here.
                    audioService.setPlaylist(playlist);

                    audioService.startIndex = 0;
                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    intent.putExtra("com.belnorex.bible.king.james.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra(Audio177972.EXTRA_PLAYER_TYPE, 0);
                    startService(intent);
                    eventName();
                    getString(R.string.Audio177972_activity_title);
                    Analytics.trackEvent("Audio", "Play", "Audio177972");
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.prev) {
                // When the service plays our playlist the previous command goes to it; otherwise
                // only the local cursor moves and the list is redrawn so the highlighted row
                // follows, without starting playback.
                if (isPlayingOurPlaylist()) {
                    Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(intent);
                } else {
                    if (playlist != null) {
                        playlist.previous();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id == R.id.next) {
                if (isPlayingOurPlaylist()) {
                    Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(intent);
                } else {
                    if (playlist != null) {
                        playlist.next(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id == R.id.indicator_shuffle) {
                // Any mode other than SEQUENTIAL toggles back to SEQUENTIAL, and the toast text
                // reports the new state.
                ShuffleMode mode = getShuffleMode();
                if (mode == ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                // Each tap cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, showing a toast
                // for the new mode.
                RepeatMode mode = getRepeatMode();
                switch (mode) {
                    case OFF:
                        setRepeatMode(RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        setRepeatMode(RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                }
            }
        }
    }

    /**
     * The group id picks the action and the item id carries the playlist index of the row, as set
     * by menu.add(group, position, ...); an id of -1 or an unknown group goes to super. Most
     * groups look the item up again with playlist.getItem(id), so an index that has gone stale
     * simply does nothing.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int id = item.getItemId();
        boolean handled;
        if (id != -1) {
            handled = true;
            switch (item.getGroupId()) {
                case 1: {
                    // Setting a sound needs two permissions in turn: if system settings can be
                    // written the storage permission step runs now, otherwise the write-settings
                    // request comes first and onActivityResult continues from it.
                    if (ringtoneAllowed) {
                        if (canWriteSettings()) {
                            requestRingtonePermission(REQUEST_WRITE_EXTERNAL_STORAGE_FOR_RINGTONE, id);
                        } else {
                            requestWriteSettingsPermission(REQUEST_WRITE_EXTERNAL_STORAGE_FOR_RINGTONE, id);
                        }
                    }
                    break;
                }
                case 2: {
                    if (notificationAllowed) {
                        if (canWriteSettings()) {
                            requestRingtonePermission(REQUEST_WRITE_EXTERNAL_STORAGE_FOR_NOTIFICATION, id);
                        } else {
                            requestWriteSettingsPermission(REQUEST_WRITE_EXTERNAL_STORAGE_FOR_NOTIFICATION, id);
                        }
                    }
                    break;
                }
                case 3: {
                    if (alarmAllowed) {
                        if (canWriteSettings()) {
                            requestRingtonePermission(REQUEST_WRITE_EXTERNAL_STORAGE_FOR_ALARM, id);
                        } else {
                            requestWriteSettingsPermission(REQUEST_WRITE_EXTERNAL_STORAGE_FOR_ALARM, id);
                        }
                    }
                    break;
                }
                case 4: {
                    if (shareAllowed) {
                        // Share builds the text from the row's item; the fallback uses the
                        // listening_to string with AdGate.getTitle for trackIndex.
                        String textToShare = null;
                        Intent intent = null;
                        if (playlist != null) {
                            AudioItem audioItem = playlist.getItem(id);
                            if (audioItem != null) {
                                textToShare = buildNowPlayingText(audioItem);
                                if (textToShare.length() == 0) {
                                    textToShare = getString(R.string.listening_to, AdGate.getTitle(this, trackIndex));
                                }

                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, textToShare);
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
                    break;
                }
                case 6: {
                    AudioItem audioItem;
                    if (playlist != null) {
                        audioItem = playlist.getItem(id);
                        if (audioItem != null) {
                            // The item is only recorded here; showing the progress dialog makes
                            // onPrepareDialog start the matching lookup for it.
                            pendingTrackItem = audioItem;
                            showDialog(Audio177972.DLG_GETTING_TRACK_INFO);
                        }
                    }
                    break;
                }
                // Download then play: a PLAY intent for AudioService carries the row index,
                // playlist id, manager action prefix, title and a pending intent that reloads the
                // playlist from its JSON file; the cache service fires it once the download is
                // done. Live streams and items that cannot be downloaded are skipped.
                case 11: {
                    AudioItem audioItem;
                    if (playlist != null) {
                        audioItem = playlist.getItem(id);
                        if (audioItem != null) {
                            if (audioItem.isDownloadable()) {
                                if (!audioItem.type.isLiveStream()) {
                                    // Both request codes come from IdGenerator.next(); pending
                                    // intents that differ only in their extras are matched as the
                                    // same one, so the request code is what keeps them apart.
                                    int requestCode = IdGenerator.next();
                                    String title = audioItem.title;
                                    Intent playIntent = new Intent("com.belnorex.bible.king.james.audio.action.PLAY", null,
                                            this, AudioService.class);
                                    playIntent.putExtra("com.belnorex.bible.king.james.extra.TRACK_INDEX", id);
                                    playIntent.putExtra(Audio177972.EXTRA_PLAYER_TYPE, 0);
                                    if (playlist != null) {
                                        playIntent.putExtra("com.belnorex.bible.king.james.extra.PLAYLIST_ID", playlist.id);
                                    }
                                    playIntent.putExtra("com.belnorex.bible.king.james.extra.PLAYLIST_MANAGER_PREFIX",
                                            Audio177972_PlaylistManager.getActionPrefix());
                                    if (title != null && !title.isEmpty()) {
                                        playIntent.putExtra("com.belnorex.bible.king.james.extra.TITLE", title);
                                    }

                                    Intent loadIntent = Audio177972_PlaylistManager.createLoadIntent(this,
                                            "Audio177972_playlist.json");
                                    playIntent.putExtra("com.belnorex.bible.king.james.extra.PLAYLIST_LOAD_INTENT",
                                            PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
                                    PendingIntent pi = PendingIntent.getService(this, requestCode, playIntent, 0);
                                    if (pi != null) {
                                        // A bound cache service is called directly; otherwise the
                                        // same request is sent as a DOWNLOAD intent with AUTOPLAY
                                        // set and the pending play intent attached.
                                        if (audioCacheService != null) {
                                            audioCacheService.startDownload(audioItem.uri, false, true, pi);
                                        } else {
                                            Intent intent = new Intent("com.belnorex.bible.king.james.AudioCache.action.DOWNLOAD",
                                                    null, getApplicationContext(), AudioCacheService.class);
                                            intent.putExtra("com.belnorex.bible.king.james.extra.FROM_URI", audioItem.uri);
                                            intent.putExtra("com.belnorex.bible.king.james.extra.AUTOPLAY", true);
                                            intent.putExtra("com.belnorex.bible.king.james.extra.AUTOPLAY_INTENT", pi);
                                            startService(intent);
                                        }
                                        eventName();
                                        getString(R.string.Audio177972_activity_title);
                                        Analytics.trackEvent("Audio", "Play", "Audio177972");
                                    } else {
                                        Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                                    }
                                }
                            }
                        }
                    }
                    break;
                }
                // Download only: the same checks as above, but with AUTOPLAY false and no play
                // intent.
                case 12: {
                    AudioItem audioItem;
                    if (playlist != null) {
                        audioItem = playlist.getItem(id);
                        if (audioItem != null) {
                            if (audioItem.isDownloadable()) {
                                if (!audioItem.type.isLiveStream()) {
                                    if (audioCacheService != null) {
                                        audioCacheService.download(audioItem.uri);
                                    } else {
                                        Intent intent = new Intent("com.belnorex.bible.king.james.AudioCache.action.DOWNLOAD",
                                                null, getApplicationContext(), AudioCacheService.class);
                                        intent.putExtra("com.belnorex.bible.king.james.extra.FROM_URI", audioItem.uri);
                                        intent.putExtra("com.belnorex.bible.king.james.extra.AUTOPLAY", false);
                                        startService(intent);
                                    }
                                }
                            }
                        }
                    }
                    break;
                }
                // Cancelling needs the bound cache service; with no connection the request is
                // dropped.
                case 13: {
                    AudioItem audioItem;
                    if (playlist != null) {
                        if (audioCacheService != null) {
                            audioItem = playlist.getItem(id);
                            if (audioItem != null) {
                                audioCacheService.cancelDownload(audioItem.uri);
                            }
                        }
                    }
                    break;
                }
                case 14:
                case 15: {
                    playTrack(id);
                    eventName();
                    getString(R.string.Audio177972_activity_title);
                    Analytics.trackEvent("Audio", "Play", "Audio177972");
                    break;
                }
                // Pause acts only when this row is the current track of the service's copy of this
                // playlist; startIndex and auto-resume are reset before the pause action is sent.
                case 16: {
                    if (audioService != null) {
                        if (playlist != null) {
                            if (playlist.isSamePlaylist(audioService.getPlaylist())) {
                                if (playlist.isCurrentIndex(id)) {
                                    audioService.startIndex = 0;
                                    audioService.setAutoResume(false);
                                    Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                                    startService(intent);
                                }
                            }
                        }
                    }
                    break;
                }
                // Stop follows the same rule as pause: only the service's current track of this
                // playlist is stopped.
                case 17: {
                    if (audioService != null) {
                        if (playlist != null) {
                            if (playlist.isSamePlaylist(audioService.getPlaylist())) {
                                if (playlist.isCurrentIndex(id)) {
                                    audioService.startIndex = 0;
                                    audioService.setAutoResume(false);
                                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                                    startService(intent);
                                }
                            }
                        }
                    }
                    break;
                }
                // For the current track this seeks to 0 and resets its cached size to 0; for any
                // other row it only resets the cached size, which needs the cache service. The
                // list is redrawn only when one of these happened, and the whole case needs a
                // connected AudioService.
                case 18: {
                    if (audioService != null) {
                        if (playlist != null) {
                            boolean stopped;
                            if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(id)) {
                                audioService.startIndex = 0;
                                audioService.setAutoResume(false);
                                audioService.seekTo(0);
                                if (audioCacheService != null) {
                                    audioCacheService.setItemSize(playlist.getUri(id), 0);
                                }
                                stopped = true;
                            } else {
                                if (audioCacheService != null) {
                                    audioCacheService.setItemSize(playlist.getUri(id), 0);
                                    stopped = true;
                                } else {
                                    stopped = false;
                                }
                            }
                            if (stopped) {
                                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                                if (adapter != null) {
                                    adapter.notifyDataSetChanged();
                                }
                            }
                        }
                    }
                    break;
                }
                // Delete goes to the bound cache service, or to a DELETE intent that starts it
                // when not bound.
                case 19: {
                    AudioItem audioItem;
                    if (playlist != null) {
                        audioItem = playlist.getItem(id);
                        if (audioItem != null) {
                            if (audioCacheService != null) {
                                audioCacheService.deleteItem(audioItem.uri);
                            } else {
                                Intent intent = new Intent("com.belnorex.bible.king.james.AudioCache.action.DELETE", null,
                                        getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.belnorex.bible.king.james.extra.FROM_URI", audioItem.uri);
                                startService(intent);
                            }
                        }
                    }
                    break;
                }
                default: {
                    handled = super.onContextItemSelected(item);
                    break;
                }
            }
        } else {
            handled = super.onContextItemSelected(item);
        }

        return handled;
    }

    /**
     * Order matters: the controls stub is inflated before the buttons are looked up, the list is
     * set up before the playlist arrives, and saved state is read before deciding how old a stored
     * playlist may be.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        setActivityTitle(R.string.Audio177972_activity_title);
        ViewStub stub = findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            // With NO_ID (-1) the inflated view keeps the id from its own layout instead of taking
            // a new one.
            stub.setInflatedId(-1);
            if (stub.inflate() == null) {
                stub.setVisibility(View.GONE);
            }
        }
        playButton = findViewById(R.id.play);
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        pauseButton = findViewById(R.id.pause);
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }
        ImageButton prevButton = findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }
        ImageButton nextButton = findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }
        ImageButton shuffleButton = findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }
        ImageButton repeatButton = findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }
        recyclerView = findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        boolean gotTrackInfo = false;
        // A restored pendingTrackItem means a lookup was cut short by recreation; together with
        // showingTrackInfo it forces a fresh playlist load below.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrackItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingTrackItem != null) {
                gotTrackInfo = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString(STATUS_TEXT);
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            startProgressWhenReady = savedInstanceState.getBoolean(START_PROGRESS_WHEN_ACTION_READY);
            needRefreshAction = savedInstanceState.getBoolean(NEED_REFRESH_ACTION);
            playlistExpandable = savedInstanceState.getBoolean(PLAYLIST_EXPANDABLE);
        }

        Intent i = getIntent();
        // The autoplay extra is read only on first creation, so a rotation does not start the
        // track again.
        if (i != null && savedInstanceState == null) {
            autoPlayTrack = i.getIntExtra("AutoPlayTrack", -1);
            i.getBooleanExtra("fromNotification", false);
        }
        pendingAutoPlay = false;

        // When the manager is not already loading: expandable tracks are loaded from the saved
        // file with a max age of 0 while track info is involved, else 86400000 ms, which is 24 ×
        // 60 × 60 × 1000, one day; fixed tracks are built here at once from the four resource
        // arrays.
        if (!Audio177972_PlaylistManager.isLoading(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio177972_track_types,
                    R.array.Audio177972_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                long maxAge;
                if (showingTrackInfo || gotTrackInfo) {
                    maxAge = 0L;
                } else {
                    maxAge = 86400000L;
                }
                requestPlaylistLoad(maxAge);
            } else {
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                // This id is also used by expandPlaylist, so both ways of building the playlist
                // produce the same identity for isSamePlaylist checks.
                expander.id = "Audio177972/playlist_101";
                expander = expander.addTracks(this, R.array.Audio177972_track_files,
                        R.array.Audio177972_track_titles, R.array.Audio177972_track_descriptions,
                        R.array.Audio177972_track_types);
                expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
                expander.shuffleMode = getShuffleMode();
                expander.repeatMode = getRepeatMode();
                expander.ownerClass = getClass().getName();
                playlist = expander.build();
                setupAdapter();
            }
        } else {
            // A load is already running: expandability is worked out only on first creation, since
            // restored state already carries it, and refresh progress shows while the manager is
            // expanding; PlaylistManagerReceiver installs the result.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio177972_track_types,
                        R.array.Audio177972_track_files);
                needRefreshAction = playlistExpandable;
            }
            if (Audio177972_PlaylistManager.isExpanding(this)) {
                startRefreshProgress();
            }
        }

        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }
        // -1 asks applyColors to take the accent from the toolbar theme's text color.
        applyColors(-1);
    }

    /**
     * textColor is used as the controls background, and -1 leaves the background unchanged; the
     * accent is then applied through the private overload.
     */
    @Override
    protected final void applyColors(int textColor, int accentColor) {
        if (textColor != -1) {
            controlsBackground = textColor;
            LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
            if (layout != null) {
                layout.setBackgroundColor(controlsBackground);
            }
        }

        applyColors(accentColor);
    }

    /**
     * Builds the long-press menu for a row: the group numbers match the cases in
     * onContextItemSelected and the item id is the row position. Track info is offered only when
     * the item exists, and ringtone also needs telephony.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position) {
        if (playlist != null) {
            if (playlist.isValidIndex(position)) {
                AudioItem item = playlist.getItem(position);
                if (item != null) {
                    menu.setHeaderTitle(item.title);
                    menu.add(6, position, 0, R.string.audio_context_menu_track_info);
                } else {
                    menu.setHeaderTitle(R.string.audio_context_menu_title);
                }
                if (ringtoneAllowed) {
                    if (hasTelephony()) {
                        menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
                    }
                }
                if (notificationAllowed) {
                    menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
                }
                if (alarmAllowed) {
                    menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
                }
                if (shareAllowed) {
                    menu.add(4, position, 0, R.string.audio_context_menu_share);
                }
            }
        }
    }

    /**
     * Negative indices are ignored; any other tap starts that track.
     */
    @Override
    public final void onItemClick(int trackIndex) {
        if (trackIndex < 0) {
            return;
        }

        playTrack(trackIndex);
        eventName();
        getString(R.string.Audio177972_activity_title);
        Analytics.trackEvent("Audio", "Play", "Audio177972");
        return;
    }

    @Override
    protected final String getActivityTitle() {
        return getString(R.string.Audio177972_activity_title);
    }

    /**
     * Access depends on the shared helper's check for the "none" key.
     */
    @Override
    protected final boolean checkAccess() {
        return activityHelper.isEnabled(this, "none");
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
     * Uses the managed dialog API, so a dialog is built once per id until removeDialog is called;
     * showTrackInfo and the callbacks call removeDialog to force a fresh build.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;

        switch (id) {
            case Audio177972.DLG_TRACK_INFO: {
                trackInfoView = LayoutInflater.from(this)
                        .inflate(R.layout.audio_track_info, null);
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
            }
            case Audio177972.DLG_GETTING_TRACK_INFO: {
                ProgressDialog pDlg = new ProgressDialog(this);
                pDlg.setMessage(getString(R.string.getting_track_info));
                pDlg.setIndeterminate(true);
                pDlg.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        // Cancelling the progress dialog stops the lookup, forgets the item and
                        // removes the dialog so it is built again for the next lookup; without a
                        // running task the dialog just closes.
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackItem = null;
                            removeDialog(Audio177972.DLG_GETTING_TRACK_INFO);
                        }
                    }
                });
                dialog = pDlg;
                break;
            }
            default:
                dialog = super.onCreateDialog(id);
        }
        return dialog;
    }

    /**
     * Share is always shown as an action when allowed; the refresh item stays only when the
     * playlist can be refreshed, and any refresh progress requested earlier starts now that the
     * item exists. The result comes from the base class's createOptionsMenu.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();

        inflater.inflate(R.menu.audio_list_options_menu, menu);
        if (showShareOption) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                startRefreshProgress();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.createOptionsMenu(inflater, menu);
    }

    /**
     * The running lookup is cancelled and references to the item and service are dropped before
     * the base class tears down.
     */
    @Override
    public void onDestroy() {
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackItem = null;
        audioService = null;
        super.onDestroy();
    }

    /**
     * The shuffle items report handled = false, so super.onOptionsItemSelected still runs for
     * them; repeat items count as handled only with a playlist.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled;
        switch (item.getItemId()) {
            case R.id.goto_current_track: {
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            }
            case R.id.refresh: {
                saveListState();
                expandPlaylist();
                eventName();
                getString(R.string.Audio177972_activity_title);
                Analytics.trackEvent("Audio", "Refresh", "Audio177972");
                Analytics.logEvent("Audio", "Refresh", null);
                handled = true;
                break;
            }
            case R.id.stop: {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                handled = true;
                break;
            }
            case R.id.share: {
                // Prefers the service's now-playing text unless it is empty or the no_track
                // string, and appends the uri for remote items; without a track in the service it
                // falls back to the playlist's current item, and then to the AdGate title.
                String textToShare = "";
                if (audioService != null && audioService.hasTrack()) {
                    String title = audioService.getNowPlayingText();
                    if (title != null) {
                        if (title.length() > 0) {
                            if (!title.equals(getString(R.string.no_track))) {
                                textToShare = getString(R.string.listening_to, title);
                            }
                        }
                    }

                    AudioItem audioItem = audioService.getCurrentItem();
                    if (audioItem != null) {
                        if (audioItem.isRemote()) {
                            if (textToShare.length() > 0) {
                                textToShare = textToShare + " ";
                            }
                            textToShare = textToShare + audioItem.uri;
                        }
                    }
                } else {
                    if (playlist != null) {
                        if (playlist.getCurrentIndex() != -1) {
                            textToShare = buildNowPlayingText(playlist.getCurrentItem());
                        }
                    }
                }

                if (textToShare.length() == 0) {
                    textToShare = getString(R.string.listening_to, AdGate.getTitle(this, trackIndex));
                }

                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, textToShare);

                startActivity(intent);
                handled = true;
                break;
            }
            case R.id.shuffle_mode_off: {
                setShuffleMode(ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;
            }
            case R.id.shuffle_mode_on: {
                setShuffleMode(ShuffleMode.SHUFFLE, null);
                handled = false;
                break;
            }
            case R.id.repeat_mode_off: {
                if (playlist != null) {
                    setRepeatMode(RepeatMode.OFF, null);
                    handled = true;
                } else {
                    handled = false;
                }
                break;
            }
            case R.id.repeat_mode_single: {
                if (playlist != null) {
                    setRepeatMode(RepeatMode.ONE_TRACK, null);
                    handled = true;
                } else {
                    handled = false;
                }
                break;
            }
            case R.id.repeat_mode_all: {
                if (playlist != null) {
                    setRepeatMode(RepeatMode.ALL_TRACKS, null);
                    handled = true;
                } else {
                    handled = false;
                }
                break;
            }
            default: {
                handled = false;
                break;
            }
        }

        return handled || super.onOptionsItemSelected(item);
    }

    /**
     * The list position is saved on every pause, so restoreListPosition finds it when the adapter
     * is next set up.
     */
    @Override
    public void onPause() {
        super.onPause();
        saveListState();

        retainingConfig = false;
    }

    /**
     * DLG_TRACK_INFO fills five sections from the trackInfo fields, each shown only with non-empty
     * text; DLG_GETTING_TRACK_INFO starts the lookup that will later replace it with the info
     * dialog.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case Audio177972.DLG_TRACK_INFO: {
                // The fields are applied only while showingTrackInfo is set, so a dialog restored
                // after it was dismissed shows no stale text.
                if (showingTrackInfo) {
                    if (trackInfoView != null) {
                        TextView textView = trackInfoView.findViewById(R.id.title_text);
                        if (textView != null) {
                            if (trackInfoTitle != null) {
                                if (trackInfoTitle.length() > 0) {
                                    textView.setText(trackInfoTitle);
                                } else {
                                    textView.setText(R.string.track_has_no_title);
                                }
                            } else {
                                textView.setText(R.string.track_has_no_title);
                            }
                        }
                        View heading = trackInfoView.findViewById(R.id.artist_heading);
                        View line = trackInfoView.findViewById(R.id.artist_line);
                        textView = trackInfoView.findViewById(R.id.artist_text);
                        if (trackInfoArtist != null) {
                            if (trackInfoArtist.length() > 0) {
                                if (heading != null) {
                                    heading.setVisibility(View.VISIBLE);
                                }
                                if (line != null) {
                                    line.setVisibility(View.VISIBLE);
                                }
                                if (textView != null) {
                                    textView.setText(trackInfoArtist);
                                    textView.setVisibility(View.VISIBLE);
                                }
                            } else {
                                if (heading != null) {
                                    heading.setVisibility(View.GONE);
                                }
                                if (line != null) {
                                    line.setVisibility(View.GONE);
                                }
                                if (textView != null) {
                                    textView.setVisibility(View.GONE);
                                }
                            }
                        } else {
                            if (heading != null) {
                                heading.setVisibility(View.GONE);
                            }
                            if (line != null) {
                                line.setVisibility(View.GONE);
                            }
                            if (textView != null) {
                                textView.setVisibility(View.GONE);
                            }
                        }
                        heading = trackInfoView.findViewById(R.id.album_heading);
                        line = trackInfoView.findViewById(R.id.album_line);
                        textView = trackInfoView.findViewById(R.id.album_text);
                        if (trackInfoAlbum != null) {
                            if (trackInfoAlbum.length() > 0) {
                                if (heading != null) {
                                    heading.setVisibility(View.VISIBLE);
                                }
                                if (line != null) {
                                    line.setVisibility(View.VISIBLE);
                                }
                                if (textView != null) {
                                    textView.setText(trackInfoAlbum);
                                    textView.setVisibility(View.VISIBLE);
                                }
                            } else {
                                if (heading != null) {
                                    heading.setVisibility(View.GONE);
                                }
                                if (line != null) {
                                    line.setVisibility(View.GONE);
                                }
                                if (textView != null) {
                                    textView.setVisibility(View.GONE);
                                }
                            }
                        } else {
                            if (heading != null) {
                                heading.setVisibility(View.GONE);
                            }
                            if (line != null) {
                                line.setVisibility(View.GONE);
                            }
                            if (textView != null) {
                                textView.setVisibility(View.GONE);
                            }
                        }
                        heading = trackInfoView.findViewById(R.id.year_heading);
                        line = trackInfoView.findViewById(R.id.year_line);
                        textView = trackInfoView.findViewById(R.id.year_text);
                        if (trackInfoYear != null) {
                            if (trackInfoYear.length() > 0) {
                                if (heading != null) {
                                    heading.setVisibility(View.VISIBLE);
                                }
                                if (line != null) {
                                    line.setVisibility(View.VISIBLE);
                                }
                                if (textView != null) {
                                    textView.setText(trackInfoYear);
                                    textView.setVisibility(View.VISIBLE);
                                }
                            } else {
                                if (heading != null) {
                                    heading.setVisibility(View.GONE);
                                }
                                if (line != null) {
                                    line.setVisibility(View.GONE);
                                }
                                if (textView != null) {
                                    textView.setVisibility(View.GONE);
                                }
                            }
                        } else {
                            if (heading != null) {
                                heading.setVisibility(View.GONE);
                            }
                            if (line != null) {
                                line.setVisibility(View.GONE);
                            }
                            if (textView != null) {
                                textView.setVisibility(View.GONE);
                            }
                        }
                        heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                        line = trackInfoView.findViewById(R.id.shoutcast_line);
                        textView = trackInfoView.findViewById(R.id.shoutcast_text);
                        if (trackInfoShoutcast != null) {
                            if (trackInfoShoutcast.length() > 0) {
                                if (heading != null) {
                                    heading.setVisibility(View.VISIBLE);
                                }
                                if (line != null) {
                                    line.setVisibility(View.VISIBLE);
                                }
                                if (textView != null) {
                                    textView.setText(trackInfoShoutcast);
                                    textView.setVisibility(View.VISIBLE);
                                }
                            } else {
                                if (heading != null) {
                                    heading.setVisibility(View.GONE);
                                }
                                if (line != null) {
                                    line.setVisibility(View.GONE);
                                }
                                if (textView != null) {
                                    textView.setVisibility(View.GONE);
                                }
                            }
                        } else {
                            if (heading != null) {
                                heading.setVisibility(View.GONE);
                            }
                            if (line != null) {
                                line.setVisibility(View.GONE);
                            }
                            if (textView != null) {
                                textView.setVisibility(View.GONE);
                            }
                        }
                        heading = trackInfoView.findViewById(R.id.description_heading);
                        line = trackInfoView.findViewById(R.id.description_line);
                        final TextView descriptionTextView = trackInfoView.findViewById(R.id.description_text);
                        if (trackInfoDescription != null) {
                            if (trackInfoDescription.length() > 0) {
                                if (heading != null) {
                                    heading.setVisibility(View.VISIBLE);
                                }
                                if (line != null) {
                                    line.setVisibility(View.VISIBLE);
                                }
                                if (descriptionTextView != null) {
                                    descriptionTextView.setText(trackInfoDescription);
                                    descriptionTextView.setVisibility(View.VISIBLE);
                                    // The scroll is posted so it runs after the new text has been
                                    // laid out; scrolling now would be limited by the old content
                                    // height.
                                    final ScrollView scrollView = trackInfoView.findViewById(R.id.scrollview);
                                    if (scrollView != null) {
                                        scrollView.post(new Runnable() {
                                            @Override
                                            public final void run() {
                                                scrollView.scrollTo(0, trackInfoScrollY);
                                            }
                                        });
                                    }
                                }
                            } else {
                                if (heading != null) {
                                    heading.setVisibility(View.GONE);
                                }
                                if (line != null) {
                                    line.setVisibility(View.GONE);
                                }
                                if (descriptionTextView != null) {
                                    descriptionTextView.setVisibility(View.GONE);
                                }
                            }
                        } else {
                            if (heading != null) {
                                heading.setVisibility(View.GONE);
                            }
                            if (line != null) {
                                line.setVisibility(View.GONE);
                            }
                            if (descriptionTextView != null) {
                                descriptionTextView.setVisibility(View.GONE);
                            }
                        }
                    }
                }
                break;
            }
            case Audio177972.DLG_GETTING_TRACK_INFO: {
                // Live streams use MetadataLoader unless their uri is the last one that failed, in
                // which case the item shows without metadata; assets and other files go through a
                // MetadataCallback; a null item posts the unavailable message.
                final AudioItem item = pendingTrackItem;
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        if (differsFromLastBad(item.uri)) {
                            pendingTrackItem = item;

                            MetadataLoader task = new MetadataLoader(new TrackInfoResultListener(this, item));
                            trackInfoTask = task;
                            task.execute(new String[]{item.uri});
                        } else {
                            showTrackInfo(item, TrackMetadata2.empty());
                        }
                    } else {
                        pendingTrackItem = item;

                        MetadataCallback tagListener = new TrackInfoMetadataCallback(this, item);

                        if (item.isAsset()) {
                            AssetInfoTask task = new AssetInfoTask(tagListener);
                            trackInfoTask = task;
                            try {
                                // Assets inside a playlist folder are opened relative to that folder.
                                String assetFilename = item.uri;
                                String directory = playlist != null ? playlist.folder : null;
                                if (directory != null && !"".equals(directory)) {
                                    // With playlist folder "audio" and uri "track1.mp3" the asset
                                    // opened is "audio/track1.mp3"; a null or empty folder leaves
                                    // the uri as it is.
                                    assetFilename = directory + "/" + assetFilename;
                                }
                                AssetFileDescriptor afd = getAssets().openFd(assetFilename);
                                task.execute(new AssetFileDescriptor[]{afd});
                            } catch (IOException e) {
                                e.printStackTrace();
                                trackInfoTask = null;
                                pendingTrackItem = null;
                                if (handler != null) {
                                    handler.post(new TrackInfoErrorRunnable(this, item));
                                }
                            }
                        } else {
                            StreamInfoTask task = new StreamInfoTask(tagListener);
                            trackInfoTask = task;
                            task.execute(new String[]{item.uri});
                        }
                    }
                } else {
                    if (handler != null) {
                        handler.post(new TrackInfoUnavailableRunnable(this));
                    }
                    Analytics.logEvent("Audio", "Show Track Info", "Error (AudioItem null)");
                }
                break;
            }
        }
    }

    /**
     * Checks the submenu entries that match the current modes each time the menu is shown; an
     * unexpected repeat mode checks the off entry.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem item = menu.findItem(R.id.shuffle_mode);
        if (item != null) {
            SubMenu subMenu = item.getSubMenu();
            if (subMenu != null) {
                ShuffleMode mode = getShuffleMode();
                int lastModeId;
                if (mode == ShuffleMode.SEQUENTIAL) {
                    lastModeId = R.id.shuffle_mode_off;
                } else {
                    lastModeId = R.id.shuffle_mode_on;
                }
                item = subMenu.findItem(lastModeId);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }

        item = menu.findItem(R.id.repeat_mode);
        if (item != null) {
            SubMenu subMenu = item.getSubMenu();
            if (subMenu != null) {
                RepeatMode mode = getRepeatMode();
                int lastModeId;
                switch (mode) {
                    case ONE_TRACK: {
                        lastModeId = R.id.repeat_mode_single;
                        break;
                    }
                    case ALL_TRACKS: {
                        lastModeId = R.id.repeat_mode_all;
                        break;
                    }
                    case OFF: {
                        lastModeId = R.id.repeat_mode_off;
                        break;
                    }
                    default: {
                        lastModeId = R.id.repeat_mode_off;
                        break;
                    }
                }
                item = subMenu.findItem(lastModeId);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Checks in order: external storage mounted, a playlist, a valid index, not a live stream, and
     * telephony when setting a ringtone; each failure shows its own toast. On success
     * SetRingtoneService gets the item, the playlist folder and the type, and reports back through
     * broadcasts.
     */
    private void setAsSound(int index, int type) {
        if (isExternalStorageMounted()) {
            final AudioItem item;
            if (playlist != null) {
                if (playlist.isValidIndex(index)) {
                    item = playlist.getItem(index);
                } else {
                    item = null;
                }
                if (item != null) {
                    if (!item.type.isLiveStream()) {
                        if (!hasTelephony() && type == TYPE_RINGTONE) {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        } else {
                            Intent intent = new Intent(this, SetRingtoneService.class);
                            intent.putExtra("com.belnorex.bible.king.james.SetRingtoneService.AUDIO_ITEM", item);
                            intent.putExtra(Audio177972.EXTRA_AUDIO_FOLDER, playlist.folder);
                            intent.putExtra("com.belnorex.bible.king.james.SetRingtoneService.RINGTONE_TYPE", type);
                            startService(intent);
                        }
                    } else {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(type)),
                                Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type)),
                    Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Records the request first so a later callback can finish it. Without WRITE_EXTERNAL_STORAGE
     * it shows a rationale or asks directly using resultId as the request code; with it, the sound
     * is set now and the record is cleared.
     */
    private void requestRingtonePermission(final int resultId, int itemIndex) {
        permissionRequest = resultId;
        permissionItem = itemIndex;
        int permission = android.support.v4.content.ContextCompat.checkSelfPermission(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (permission != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(getString(R.string.file_save_permission_request), new Dialog.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case Dialog.BUTTON_NEGATIVE: {
                                permissionRequest = -1;
                                permissionItem = -1;
                                break;
                            }
                            case Dialog.BUTTON_POSITIVE: {
                                ActivityCompat.requestPermissions(Audio177972.this,
                                        new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, permissionRequest);
                                break;
                            }
                            default: {
                                permissionRequest = -1;
                                permissionItem = -1;
                                break;
                            }
                        }
                    }
                }, new Dialog.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        permissionRequest = -1;
                        permissionItem = -1;
                    }
                });
            } else {
                ActivityCompat.requestPermissions(this,
                        new String[]{ android.Manifest.permission.WRITE_EXTERNAL_STORAGE }, resultId);
            }
        } else {
            switch (resultId) {
                case REQUEST_WRITE_EXTERNAL_STORAGE_FOR_RINGTONE: {
                    setAsSound(itemIndex, TYPE_RINGTONE);
                    break;
                }
                case REQUEST_WRITE_EXTERNAL_STORAGE_FOR_NOTIFICATION: {
                    setAsSound(itemIndex, TYPE_NOTIFICATION);
                    break;
                }
                case REQUEST_WRITE_EXTERNAL_STORAGE_FOR_ALARM: {
                    setAsSound(itemIndex, TYPE_ALARM);
                    break;
                }
            }

            permissionRequest = -1;
            permissionItem = -1;
        }
    }

    /**
     * Uses the recorded permissionItem as the index; an empty grantResults, as when the prompt is
     * interrupted, counts as denied. The record is cleared afterwards for every request code,
     * including ones handled by super.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        switch (requestCode) {
            case REQUEST_WRITE_EXTERNAL_STORAGE_FOR_RINGTONE: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(permissionItem, TYPE_RINGTONE);
                }
                break;
            }
            case REQUEST_WRITE_EXTERNAL_STORAGE_FOR_NOTIFICATION: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(permissionItem, TYPE_NOTIFICATION);
                }
                break;
            }
            case REQUEST_WRITE_EXTERNAL_STORAGE_FOR_ALARM: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(permissionItem, TYPE_ALARM);
                }
                break;
            }
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
        }
        permissionRequest = -1;
        permissionItem = -1;
    }

    /**
     * Marks that a configuration change is retaining state; onPause clears the flag.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * On return to an expandable playlist the saved manager status decides the work: EXPANDED
     * re-expands from resources, SAVED loads the stored file if it is under one day old; other
     * statuses do nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Audio177972_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                requestPlaylistLoad(86400000L);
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

    /**
     * The scroll offset is read only while the info dialog shows; otherwise the last stored value
     * is saved, along with the refresh and status flags that onCreate reads back.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (pendingTrackItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingTrackItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View view = trackInfoView.findViewById(R.id.scrollview);
            if (view != null) {
                trackInfoScrollY = view.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean(START_PROGRESS_WHEN_ACTION_READY, startProgressWhenReady);
        outState.putBoolean(NEED_REFRESH_ACTION, needRefreshAction);
        outState.putBoolean(PLAYLIST_EXPANDABLE, playlistExpandable);
        outState.putString(STATUS_TEXT, statusText);
    }

    /**
     * Binds the audio service with a START intent and the cache service, each only when not
     * already bound or binding; BIND_AUTO_CREATE creates a service that is not running. Receivers
     * are created only when null, pairing each registration with the unregister in onStop.
     */
    @Override
    public void onStart() {
        super.onStart();
        playerType = PodcastPreferences.getPlayerType(this);

        if (!serviceBound && !bindingPending) {
            bindingPending = true;
            Intent audioServiceStartIntent = new Intent("com.belnorex.bible.king.james.audio.action.START", null, this,
                    AudioService.class);
            audioServiceStartIntent.putExtra(EXTRA_PLAYER_TYPE, 0);
            bindService(audioServiceStartIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }
        if (!cacheBound) {
            bindService(new Intent(this, AudioCacheService.class), cacheServiceConnection, Context.BIND_AUTO_CREATE);
        }

        if (audioServiceReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.belnorex.bible.king.james.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.belnorex.bible.king.james.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.belnorex.bible.king.james.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.belnorex.bible.king.james.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.belnorex.bible.king.james.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
            }
        }
        if (setRingtoneReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.belnorex.bible.king.james.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.belnorex.bible.king.james.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, intentFilter);
            }
        }
        if (playlistManagerReceiver == null) {
            IntentFilter intentFilter = new IntentFilter(
                    "com.belnorex.bible.king.james.Audio177972.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.belnorex.bible.king.james.Audio177972.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.belnorex.bible.king.james.Audio177972.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.belnorex.bible.king.james.Audio177972.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.belnorex.bible.king.james.Audio177972.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, intentFilter);
            }
        }

        // Refreshing here shows a disabled state until onServiceConnected refreshes again with the
        // service present.
        refreshPlaybackUi();
    }

    @Override
    public void onStop() {
        super.onStop();
        // Ensure playlist isn't saved if we're currently in the middle of saving it.
        if (playlistExpandable) {
            // A save is requested on every stop of an expandable playlist unless one is already
            // running.
            if (!Audio177972_PlaylistManager.isSaving(this)) {
                requestPlaylistSave();
            }
        }
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // Unbinding also covers a bind that has not connected yet, which is why bindingPending
        // counts.
        if (serviceBound || bindingPending) {
            unbindService(audioServiceConnection);
            serviceBound = false;
            bindingPending = false;
        }
        if (cacheBound) {
            unbindService(cacheServiceConnection);
            cacheBound = false;
        }
        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (setRingtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }
        if (playlistManagerReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }
        // The cached views are dropped so the next refresh looks them up again, and a null seekBar
        // also ends the progressUpdater loop.
        trackTitleView = null;
        seekBar = null;
        stopRefreshProgress();
        // stopBlinking stops the blink and shows the time; onServiceConnected starts it again
        // after the next bind if still paused.
        stopBlinking();
    }

    @Override
    protected void onUserLeaveHint () {

    }
    /**
     * Creates the adapter on first use or gives the existing one the new playlist, then restores
     * the saved scroll position. Autoplay then starts only when the service is stopped, or paused
     * on another playlist, so a paused track of this playlist is not restarted.
     */
    private void setupAdapter() {
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new AudioListAdapter(this, this, this, playlist,
                    R.layout.audio_list_row_audio177972));
        } else {
            AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        restoreListPosition();

        if (playlist != null) {
            if (audioService != null) {
                if (autoPlayTrack >= 0) {
                    boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                    if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
                        playTrack(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                } else if (pendingAutoPlay) {
                    boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                    if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
                        playTrack(0);
                    }
                } else {
                    // With no autoplay request pendingAutoPlay is left untouched.
                    return;
                }
                pendingAutoPlay = false;
            }
        }
    }

    /**
     * Shows a Toast, reusing the same Toast instance.
     *
     * @param text The text to display on screen.
     */
    private void showToast(String text) {
        // Null or empty text shows nothing.
        if (text != null && text.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(text);
                toast.show();
            }
        }
    }

    /**
     * The lookup state is cleared at once; the dialog work is posted to the handler. Only info
     * other than TrackMetadata2.empty(), compared by reference, fills the stream fields: with item
     * title "Morning" and song title "Psalm 23" the title becomes "Morning", two line separators,
     * then "Psalm 23".
     */
    private void showTrackInfo(final AudioItem item, final TrackMetadata2 info) {
        trackInfoTask = null;
        pendingTrackItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    removeDialog(Audio177972.DLG_GETTING_TRACK_INFO);
                    if (info != null && info != TrackMetadata2.empty()) {
                        String lineSeparator = System.getProperty("line.separator");
                        if (info.getSongTitle().length() > 0) {
                            trackInfoTitle = item.title + lineSeparator + lineSeparator + info.getSongTitle();
                        } else {
                            trackInfoTitle = item.title;
                        }
                        // Five lines: online or offline from a non-zero status, current and unique
                        // listeners, peak, maximum and bitrate.
                        trackInfoShoutcast = getString(info.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + lineSeparator +
                                getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) + lineSeparator +
                                getString(R.string.metadata_peak_listeners, info.peakListeners) + lineSeparator +
                                getString(R.string.metadata_max_listeners, info.maxListeners) + lineSeparator +
                                getString(R.string.metadata_bitrate, info.bitrate);
                    } else {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    }
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(Audio177972.DLG_TRACK_INFO);
                    // The analytics label depends on whether the uri matches the last failed one.
                    Analytics.logEvent("Audio", "Show Track Info", differsFromLastBad(item.uri) ? "Valid 7.html" : "Invalid 7.html");
                }
            });
        }
    }

    /**
     * Formats an item for sharing. Title "T" with artist "A" and year "Y" gives "T (A, Y)"; album
     * "B" alone gives "T (B)"; no details leave "T". A remote item gets a space and its uri added;
     * without a title only the uri is used, and either way the text is wrapped in the listening_to
     * string.
     */
    private String buildNowPlayingText(AudioItem item) {
        String text = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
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
                    } else if (!hasAlbum) {
                        if (hasYear) {
                            details = details + year;
                        }
                    } else {
                        details = details + album;
                        if (hasYear) {
                            details = details + ", " + year;
                        }
                    }
                    title = details + ")";
                }
                text = item.isRemote() ? (title.length() > 0 ? title + " " : title) + item.uri : title;
            } else {
                String uri = item.uri;
                if (uri != null && uri.length() > 0) {
                    text = item.uri;
                }
            }
        }
        return getString(R.string.listening_to, text);
    }

    /**
     * Shows the refresh progress on the refresh action, or remembers to do so once the action exists.
     */
	private void startRefreshProgress() {
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
			// The flag is cleared because the progress is now visible on the action.
			startProgressWhenReady = false;
		} else {
			startProgressWhenReady = true;
		}
	}
    /**
     * Collapses the action view if it exists and always drops any remembered start request.
     */
    private void stopRefreshProgress() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        startProgressWhenReady = false;
    }
    /**
     * Builds a playlist holding only the fixed id, modes and owner, hands it to the manager as its
     * current playlist, and passes the four resource array ids so the manager fills in the tracks
     * and saves the result; a PLAYLIST_EXPANDED broadcast later installs it.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.belnorex.bible.king.james.Audio177972.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio177972_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.id = "Audio177972/playlist_101";
        expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.ownerClass = getClass().getName();
        Playlist playlist = expander.build();
        Audio177972_PlaylistManager.setCurrentPlaylist(playlist);
        intent.putExtra("com.belnorex.bible.king.james.PlaylistManager.extra.FILES_RES_ID", R.array.Audio177972_track_files);
        intent.putExtra("com.belnorex.bible.king.james.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio177972_track_titles);
        intent.putExtra("com.belnorex.bible.king.james.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio177972_track_descriptions);
        intent.putExtra("com.belnorex.bible.king.james.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio177972_track_types);
        intent.putExtra("com.belnorex.bible.king.james.PlaylistManager.extra.FILENAME", "Audio177972_playlist.json");
        intent.putExtra("com.belnorex.bible.king.james.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        startRefreshProgress();
    }

    /**
     * Returns "audio_event".
     */
    private static String eventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * The view is looked up lazily and kept, so these calls work before and after the controls
     * exist.
     */
    private void setCurrentTimeText(String text) {
        if (currentTimeView == null) {
            currentTimeView = findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    private void setTotalTimeText(String text) {
        if (totalTimeView == null) {
            totalTimeView = findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }

    /**
     * Does nothing until the time view is known; otherwise it stops the timer and leaves the time
     * visible.
     */
    private void stopBlinking() {
        if (blinkTimer != null && currentTimeView != null) {
            blinkTimer.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Exactly one of play and pause is visible: pause only when visible is true and the service is
     * playing this playlist, play otherwise.
     */
    private void setPlayButtonsVisible(boolean visible) {
        boolean playing = false;
        if (visible) {
            if (isPlayingOurPlaylist()) {
                playing = true;
            }
        }

        if (playButton == null) {
            playButton = findViewById(R.id.play);
        }
        if (playButton != null) {
            if (playing) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (playing) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * statusText is stored even without a view, so the title survives recreation through the
     * instance state.
     */
    private void setTrackTitle(String title) {
        statusText = title;
        if (trackTitleView == null) {
            trackTitleView = findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    /**
     * True only with a bound cache service, a non-empty path and an existing file at the path the
     * service maps it to.
     */
    private boolean isCachedFileAvailable(String path) {
        return audioCacheService != null && path != null && path.length() > 0
                && new File(audioCacheService.getFilePath(path)).exists();
    }

    /**
     * Hands a freshly loaded playlist to the service, keeping the service's current track where possible.
     */
    private void syncServicePlaylist(Playlist newPlaylist) {
        // When the service's list no longer matches the activity's but is the same playlist as
        // newPlaylist, the current track is found again in newPlaylist. Example: the service plays
        // item X at index 3, and the new list has an extra track before it; the stored index no
        // longer holds X, so indexOf(X) returns 4 and that index becomes current.
        if (audioService != null && newPlaylist != null) {
            Playlist serviceList = audioService.getPlaylist();
            if (serviceList != null) {
                Playlist.prepare();
                if (!serviceList.matches(playlist)) {
                    if (!serviceList.isSamePlaylist(newPlaylist)) {
                        // A different playlist in the service is left alone, and the service keeps
                        // it.
                        return;
                    }
                    int currentTrackIndex = serviceList.getCurrentIndex();
                    if (currentTrackIndex == -1
                            || !AudioItem.areSame(serviceList.getItem(currentTrackIndex), audioService.getCurrentItem())) {
                        AudioItem audioItem = audioService.getCurrentItem();
                        if (audioItem != null) {
                            currentTrackIndex = newPlaylist.indexOf(audioItem);
                            if (currentTrackIndex == -1) {
                                // If the item itself is not found, a track with the same uri is
                                // accepted.
                                currentTrackIndex = newPlaylist.indexOfUri(audioItem.uri);
                            }
                        } else {
                            currentTrackIndex = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(currentTrackIndex)) {
                        newPlaylist.setCurrentIndex(currentTrackIndex);
                    }
                }
                // The new list takes the service's playback state before the service receives it;
                // with no playlist in the service the new one is handed over directly.
                newPlaylist.playerState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.startIndex = 0;
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!"com.belnorex.bible.king.james.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.belnorex.bible.king.james.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Updates the controls from service broadcasts, but only while the service plays this
     * activity's playlist; other broadcasts are dropped.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (!isPlayingOurPlaylist()) {
                return;
            }

            if ("com.belnorex.bible.king.james.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("com.belnorex.bible.king.james.extra.STATE");
                intent.getIntExtra(EXTRA_PLAYER_TYPE, 0);
                // valueOf throws if the state extra is missing or names no PlaybackState constant.
                PlaybackState playbackState = PlaybackState.valueOf(state);

                switch (playbackState) {

                    // Paused shows play and blinks the time; Playing does a full refresh;
                    // Preparing shows the new title and resets the position; Stopped resets
                    // everything and clears the title unless it already reads no_track.
                    case Paused: {
                        setPlayButtonsVisible(false);
                        if (blinkTimer != null) {
                            blinkTimer.start();
                        }
                        break;
                    }

                    case Playing: {
                        refreshPlaybackUi();
                        setPlayButtonsVisible(true);
                        stopBlinking();
                        break;
                    }

                    case Preparing: {
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }

                        setPlayButtonsVisible(true);
                        stopBlinking();

                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText(DEFAULT_TIME);
                        break;
                    }

                    case Stopped: {
                        if (seekBar == null) {
                            seekBar = findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText(DEFAULT_TIME);
                        setPlayButtonsVisible(false);
                        stopBlinking();
                        if (statusText != null) {
                            if (!statusText.equals(getString(R.string.no_track))) {
                                setTrackTitle("");
                            }
                        }
                        break;
                    }
                }

                // The list is redrawn after each state change so row indicators follow the
                // service.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.belnorex.bible.king.james.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    int pos = intent.getIntExtra("com.belnorex.bible.king.james.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(pos);
                    setCurrentTimeText(TimeFormatter.format(pos));
                }
            } else if ("com.belnorex.bible.king.james.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // Empty text becomes the no_track string; while the service is stopped, new text
                // is replaced by an empty title unless the status already reads no_track.
                String nowPlayingText = intent.getStringExtra("com.belnorex.bible.king.james.extra.NOW_PLAYING_TEXT");
                if (nowPlayingText != null && nowPlayingText.length() != 0) {
                    if (audioService != null) {
                        if (audioService.getState() == PlaybackState.Stopped) {
                            if (statusText != null) {
                                if (!statusText.equals(getString(R.string.no_track))) {
                                    nowPlayingText = "";
                                }
                            }
                        }
                    }
                } else {
                    nowPlayingText = getString(R.string.no_track);
                }
                setTrackTitle(nowPlayingText);
            } else if ("com.belnorex.bible.king.james.broadcast.TRACK_CHANGED".equals(action)) {
                // nothing to do
            } else if ("com.belnorex.bible.king.james.broadcast.ERROR".equals(action)) {
                String errorMessage = intent.getStringExtra("com.belnorex.bible.king.james.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    Audio177972.this.setTrackTitle(errorMessage);
                }
            }
        }
    }

    /**
     * Installs playlists from the manager. On LOADED and EXPANDED the user's current modes are
     * copied into the new list before it is synced, put in the adapter and, when the service had
     * no playlist or the same one, given to the service. A playlist missing from storage triggers
     * expansion.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.belnorex.bible.king.james.Audio177972.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Worked out before the playlist field is replaced, so it compares against the old
                // list; a service with no playlist also counts as playing the same one.
                boolean playingSamePlaylist = audioService != null
                        && (audioService.getPlaylist() == null
                        || audioService.getPlaylist().isSamePlaylist(playlist));
                RepeatMode savedRepeatMode = getRepeatMode();
                ShuffleMode savedShuffleMode = getShuffleMode();
                Playlist playlistAfterLoading = Audio177972_PlaylistManager.getCurrentPlaylist();
                if (playlistAfterLoading != null) {
                    playlist = playlistAfterLoading;
                    playlist.repeatMode = savedRepeatMode;
                    playlist.shuffleMode = savedShuffleMode;
                    syncServicePlaylist(playlist);
                    setupAdapter();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());
                    // Saving at once stores the list with the modes just applied.
                    requestPlaylistSave();
                    if (playingSamePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                    refreshPlaybackUi();
                    if (audioService != null) {
                        if (isPlayingOurPlaylist()) {
                            if (audioService.getState() == PlaybackState.Paused) {
                                if (blinkTimer != null) {
                                    blinkTimer.start();
                                }
                            }
                        }
                    }
                }
            } else if ("com.belnorex.bible.king.james.Audio177972.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                expandPlaylist();
            } else if ("com.belnorex.bible.king.james.Audio177972.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean playingSamePlaylist = audioService != null
                        && (audioService.getPlaylist() == null
                        || audioService.getPlaylist().isSamePlaylist(playlist));
                // store our last settings in the new playlist
                RepeatMode savedRepeatMode = getRepeatMode();
                ShuffleMode savedShuffleMode = getShuffleMode();
                Playlist playlistAfterExpanding = Audio177972_PlaylistManager.getCurrentPlaylist();
                if (playlistAfterExpanding != null) {
                    playlist = playlistAfterExpanding;
                    playlist.repeatMode = savedRepeatMode;
                    playlist.shuffleMode = savedShuffleMode;
                    syncServicePlaylist(playlist);
                    setupAdapter();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());
                    // No save is requested here because the expand intent asked the manager to
                    // save after expanding.
                    if (playingSamePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }
                stopRefreshProgress();
            } else if ("com.belnorex.bible.king.james.Audio177972.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                // nothing to do
            } else if ("com.belnorex.bible.king.james.Audio177972.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusMessage = intent.getStringExtra("com.belnorex.bible.king.james.PlaylistManager.extra.STATUS");
                if (statusMessage != null) {
                    // valueOf throws if the status text names no PlaylistStatus constant; only
                    // ERROR_EXPANDING ends the refresh progress.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusMessage);
                    switch (status) {
                        case ERROR_EXPANDING:
                            stopRefreshProgress();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Starts playing the track at the given index of the playlist.
     *
     * @param index The 0-based index of the track
     */
    private void playTrack (int index) {
        // The track comes from the adapter, so nothing happens when the adapter has no item at
        // that index. The service gets the activity's playlist and a PLAY intent with the index;
        // the title view is dropped so refreshPlaybackUi sets the new title.
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }

        AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
        AudioItem item = null;
        if (adapter != null) {
            item = adapter.getItem(index);
        }
        if (item == null) {
            return;
        }
        if (audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            audioService.setAutoResume(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.belnorex.bible.king.james.extra.TRACK_INDEX", index);
            startService(intent);
            trackTitleView = null;
            // If the connection has been lost the service is bound again with the play intent, and
            // the controls refresh in onServiceConnected instead.
            if (!serviceBound) {
                bindingPending = true;
                bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
            } else {
                refreshPlaybackUi();
            }
        }
    }

    /**
     * Updates the player controls in accordance with the current state of the service and activity.
     */
    private void refreshPlaybackUi () {
        // The seek bar is looked up anew on each call. While the service plays this playlist it is
        // enabled and set from the service's duration and position, the title is replaced only
        // when the view is unknown, the status is null or it reads no_track, and progress updates
        // start if playing; otherwise every control is reset.
        seekBar = findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isPlayingOurPlaylist()) {
                seekBar.setEnabled(true);
                if (audioService.hasTrack()) {
                    seekBar.setMax(audioService.getDuration());
                    if (trackTitleView == null || statusText == null
                            || statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    int pos = audioService.getPosition();
                    if (pos != -1) {
                        seekBar.setProgress(pos);
                        setCurrentTimeText(TimeFormatter.format(pos));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTimeText(DEFAULT_TIME);
                    }
                    int duration = audioService.getDuration();
                    // A duration of -1 means unknown and shows DEFAULT_TIME.
                    setTotalTimeText(duration != -1
                            ? TimeFormatter.format(duration)
                            : DEFAULT_TIME);
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                // Dragging updates the time label at once but only seeks when the service still
                // plays this playlist; programmatic progress changes are ignored.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if (fromUser) {
                            if (audioService != null) {
                                if (isPlayingOurPlaylist()) {
                                    audioService.seekTo(progress);
                                }
                                setCurrentTimeText(TimeFormatter.format(progress));
                            }
                        }
                    }

                    @Override
                    public final void onStartTrackingTouch(SeekBar seekBar) {

                    }

                    @Override
                    public final void onStopTrackingTouch(SeekBar seekBar) {

                    }
                });

                boolean playing = audioService.isPlaying();
                setPlayButtonsVisible(playing);
            } else {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                setPlayButtonsVisible(false);
                setCurrentTimeText(DEFAULT_TIME);
                setTotalTimeText(DEFAULT_TIME);
                setTrackTitle(getString(R.string.no_track));
                stopBlinking();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * @return true if the service is connected and plays the same playlist as this activity.
     */
    private boolean isPlayingOurPlaylist() {
        // The service's own playlist may be null; the result then depends on how isSamePlaylist
        // treats null.
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * Before API 23 (M) there is no write-settings permission, so writing counts as allowed.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return android.provider.Settings.System.canWrite(this);
        }
        return true;
    }

    /**
     * A missing TelephonyManager counts as having telephony; only PHONE_TYPE_NONE counts as none.
     */
    private boolean hasTelephony() {
        TelephonyManager telephonyManager = (TelephonyManager) this.getSystemService(Context.TELEPHONY_SERVICE);
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    private static boolean isExternalStorageMounted() {
        String state = Environment.getExternalStorageState();
        return Environment.MEDIA_MOUNTED.equals(state);
    }

    /**
     * A null uri never differs; any other uri differs unless it equals lastBadHtml.
     */
    private boolean differsFromLastBad(String uri) {
        return uri != null && !uri.equals(lastBadHtml) ? true : false;
    }

    /**
     * Private preferences under PREFERENCE_KEY hold the repeat and shuffle modes; the list
     * position uses getPreferences instead.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences(PREFERENCE_KEY, Context.MODE_PRIVATE);
    }

    /**
     * getSavedRepeatMode falls back to OFF for a missing key, so the playlist and service values
     * are consulted only when getPrefs returns null.
     */
    private RepeatMode getRepeatMode() {
        RepeatMode mode = getSavedRepeatMode();
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.repeatMode;
            } else if (audioService != null) {
                mode = audioService.getRepeatMode();
            } else {
                mode = RepeatMode.OFF;
            }
        }

        return mode;
    }

    /**
     * Same order as getRepeatMode: stored preference, then the playlist, then the service, then
     * SEQUENTIAL.
     */
    private ShuffleMode getShuffleMode() {
        ShuffleMode mode = getSavedShuffleMode();
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.shuffleMode;
            } else if (audioService != null) {
                mode = audioService.getShuffleMode();
            } else {
                mode = ShuffleMode.SEQUENTIAL;
            }
        }
        return mode;
    }

    /**
     * Gets the repeat mode stored in the shared preferences.
     */
    private RepeatMode getSavedRepeatMode() {
        // valueOf throws if the stored string is not the name of a RepeatMode.
        SharedPreferences prefs = getPrefs();
        RepeatMode mode = prefs != null ? RepeatMode.valueOf(prefs.getString(REPEAT_MODE_KEY,
                RepeatMode.OFF.name())) : null;
        return mode;
    }

    private ShuffleMode getSavedShuffleMode() {
        SharedPreferences prefs = getPrefs();
        ShuffleMode mode = prefs != null ? ShuffleMode.valueOf(prefs.getString(SHUFFLE_MODE_KEY,
                ShuffleMode.SEQUENTIAL.name())) : null;
        return mode;
    }
    /**
     * Records the request, then asks for confirmation; OK opens the system write-settings page for
     * this package with request code 50, and onActivityResult carries on. Cancel, dismiss or any
     * other button forgets the request.
     */
    private void requestWriteSettingsPermission(final int resultId, int itemIndex) {
        permissionRequest = resultId;
        permissionItem = itemIndex;
        showConfirmDialog(getString(R.string.write_settings_permission_request), new Dialog.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case Dialog.BUTTON_NEGATIVE: {
                        permissionRequest = -1;
                        permissionItem = -1;
                        break;
                    }
                    case Dialog.BUTTON_POSITIVE: {
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse(Audio177972.PACKAGE_URI));
                        startActivityForResult(intent, REQUEST_CODE_SYSTEM_SETTINGS_MANAGE_WRITE);
                        break;
                    }
                    default: {
                        permissionRequest = -1;
                        permissionItem = -1;
                        break;
                    }
                }
            }
        }, new Dialog.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialog) {
                permissionRequest = -1;
                permissionItem = -1;
            }
        });
    }
    /**
     * maxAge is in milliseconds; the manager answers with a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED
     * broadcast.
     */
    private void requestPlaylistLoad(long maxAge) {
        Intent intent = new Intent("com.belnorex.bible.king.james.Audio177972.PlaylistManager.action.LOAD", null, this,
                Audio177972_PlaylistManager.class);
        intent.putExtra("com.belnorex.bible.king.james.PlaylistManager.extra.FILENAME", "Audio177972_playlist.json");
        intent.putExtra("com.belnorex.bible.king.james.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }
    private void requestPlaylistSave() {
        Intent intent = new Intent("com.belnorex.bible.king.james.Audio177972.PlaylistManager.action.SAVE", null, this,
                Audio177972_PlaylistManager.class);
        intent.putExtra("com.belnorex.bible.king.james.PlaylistManager.extra.FILENAME", "Audio177972_playlist.json");
        // The playlist is handed to the manager before the SAVE intent starts, since the intent
        // carries only the file name.
        Audio177972_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }
    private void restoreListPosition() {
        // Uses this activity's own preferences; with nothing stored the list scrolls to row 0.
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs == null) {
            return;
        }

        int listIndex = prefs.getInt(LIST_POSITION, 0);
        if (layoutManager != null) {
            layoutManager.scrollToPosition(listIndex);
        }
    }
    private void saveListState() {
    	if (layoutManager != null) {
            // The first fully visible row is stored, or 0 when none is fully visible; the current
            // track and player state are stored too, and commit writes synchronously.
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == -1) {
                listIndex = 0;
            }
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt(LIST_POSITION, listIndex);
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
     * The mode goes to the service, the playlist, the icon and the stored preference; a null or
     * empty message shows no toast.
     */
    private void setRepeatMode(RepeatMode mode, String enableMessage) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        updateRepeatIcon(mode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(REPEAT_MODE_KEY, mode.name());
                editor.commit();
            }
        }
        if (enableMessage != null && enableMessage.length() > 0) {
            showToast(enableMessage);
        }
    }
    /**
     * The local list is shuffled when shuffling is turned on. The service's list gets the mode too
     * but is reshuffled only when hasSameOrder says its order differs from the local list, which
     * skips a second shuffle when both fields hold the same object just shuffled above.
     */
    private void setShuffleMode(ShuffleMode mode, String enableMessage) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
            if (mode == ShuffleMode.SHUFFLE) {
                boolean regenSuccessful = true;
                if (playlist != null) {
                    regenSuccessful = !servicePlaylist.hasSameOrder(playlist);
                }
                if (regenSuccessful) {
                    servicePlaylist.shuffle();
                }
            }
        }
        updateShuffleIcon(mode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(SHUFFLE_MODE_KEY, mode.name());
                editor.commit();
            }
        }
        if (enableMessage != null && enableMessage.length() > 0) {
            showToast(enableMessage);
        }
    }
    /**
     * One listener serves both buttons; its which argument tells OK from Cancel, and dismissing
     * the dialog goes to the cancel listener.
     */
    private void showConfirmDialog(String message,
                                   Dialog.OnClickListener clickListener, Dialog.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, clickListener)
                .setNegativeButton(android.R.string.cancel, clickListener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }
    /**
     * Maps TYPE_RINGTONE, TYPE_NOTIFICATION and TYPE_ALARM (1, 2, 4) to display names and throws
     * IllegalArgumentException for any other value.
     */
    private String getSoundTypeName(int type) {
        int resourceId;
        switch (type) {
            case TYPE_RINGTONE: {
                resourceId = R.string.ringtone;
                break;
            }
            case TYPE_NOTIFICATION: {
                resourceId = R.string.notification_sound;
                break;
            }
            case TYPE_ALARM: {
                resourceId = R.string.alarm_sound;
                break;
            }
            default: {
                throw new IllegalArgumentException("Invalid type: " + type);
            }
        }

        return getString(resourceId);
    }
    /**
     * SEQUENTIAL resets the drawable and uses inactiveColor; SHUFFLE keeps the current drawable
     * tinted with activeColor.
     */
    private void updateShuffleIcon(ShuffleMode mode) {
        int color = 0;
        ImageButton button = findViewById(R.id.indicator_shuffle);
        if (button != null) {
            switch (mode) {
                case SEQUENTIAL: {
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = inactiveColor;
                    break;
                }
                case SHUFFLE: {
                    color = activeColor;
                    break;
                }
                default: {
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    return;
                }
            }
            button.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * ONE_TRACK switches to the repeat-one drawable; OFF and ALL_TRACKS use the plain repeat
     * drawable. After the switch the last filter set is the mode's color with SRC_IN, activeColor
     * for both repeat modes.
     */
    private void updateRepeatIcon(RepeatMode mode) {
        ImageView imageView = findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            int color = 0;
            switch (mode) {
                case OFF: {
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = inactiveColor;
                    break;
                }
                case ONE_TRACK: {
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = activeColor;
                    break;
                }
                case ALL_TRACKS: {
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    color = activeColor;
                    break;
                }
                default: {
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    return;
                }
            }
            imageView.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * With -1 the accent comes from the toolbar theme's text color; if that theme cannot be
     * resolved, activeColor keeps its value. inactiveColor is the theme's secondary text color for
     * that accent, or equals activeColor without a theme. Mode indicators start inactive until
     * update*Icon runs.
     */
    private void applyColors(int accentColor) {
        if (accentColor == -1) {
            int colorThemeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (colorThemeId != 0) {
                Context themeContext = ThemeUtils.wrapTheme(this, colorThemeId);
                accentColor = ThemeUtils.getTextColor(themeContext);
                activeColor = accentColor;
            }
        } else {
            activeColor = accentColor;
        }
        inactiveColor = activeColor;
        int colorThemeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (colorThemeId != 0) {
            Context themeContext = ThemeUtils.wrapTheme(this, colorThemeId);
            inactiveColor = ThemeUtils.getSecondaryTextColor(themeContext, activeColor);
        }

        ImageView view = findViewById(R.id.play);
        if (view != null) {
            view.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        view = findViewById(R.id.pause);
        if (view != null) {
            view.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        TextView textView = findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(activeColor);
        }
        textView = findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(activeColor);
        }
        view = findViewById(R.id.prev);
        if (view != null) {
            view.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        view = findViewById(R.id.next);
        if (view != null) {
            view.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        view = findViewById(R.id.indicator_shuffle);
        if (view != null) {
            view.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        view = findViewById(R.id.indicator_repeat);
        if (view != null) {
            view.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        textView = findViewById(R.id.time_total);
        if (textView != null) {
            textView.setTextColor(activeColor);
        }
    }

    /**
     * Brings the cache state of the playlist's items in line with the files on disk and the player state.
     */
    final class CacheSyncTask extends AsyncTask {
        Audio177972 activity;

        /**
         * With a service, each playlist item that has a cache entry is reconciled: a cached flag
         * whose file is gone or whose cache is disabled is cleared, a DOWNLOADED entry is flagged
         * or reset to NONE, QUEUED items are downloaded when auto-download is on, and PLAYING or
         * STREAMING on a non-current item becomes STOPPED. Without a service only the flag
         * reconciliation runs; cancellation ends the loop early.
         */
        @Override
        protected final Object doInBackground(Object[] params) {
            Playlist playlist = activity.playlist;
            AudioService audioService = activity.audioService;
            boolean changed = false;
            if (playlist != null && activity.audioCacheService != null) {
                boolean cacheAvailable = CacheSettings.isCacheEnabled();
                boolean downloadAllowed = CacheSettings.isAutoDownloadEnabled();
                if (audioService != null) {
                    boolean samePlaylist = activity.playlist.isSamePlaylist(audioService.getPlaylist());
                    // For another playlist the compare uses AudioItem.empty(), so isSameAs decides
                    // that no row is current.
                    AudioItem currentItem = samePlaylist ? audioService.getCurrentItem() : AudioItem.empty();
                    int count = activity.playlist.size();
                    changed = false;
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            boolean isCurrent = item.isSameAs(currentItem);
                            if (activity.audioCacheService.isAvailable(uri)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(uri);
                                if (cacheItem.cached) {
                                    if (!(cacheAvailable && activity.isCachedFileAvailable(cacheItem.fileName))) {
                                        activity.audioCacheService.setItemFlag(uri, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (cacheAvailable && activity.isCachedFileAvailable(cacheItem.fileName)) {
                                        activity.audioCacheService.setItemFlag(uri, true);
                                    } else {
                                        activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                                CacheItem.CacheState status = cacheItem.state;
                                if (downloadAllowed && status == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        activity.audioCacheService.download(item.uri);
                                    }
                                } else if ((status == CacheItem.CacheState.PLAYING || status == CacheItem.CacheState.STREAMING)
                                        && (!samePlaylist || !isCurrent)) {
                                    activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            // The current track gets STREAMING, PLAYING or PAUSED from the
                            // service's state; when stopped it is skipped and nothing changes.
                            if (samePlaylist && isCurrent) {
                                CacheItem.CacheState playStatus;
                                if (audioService.isPlaying()) {
                                    if (audioService.isStreaming()) {
                                        playStatus = CacheItem.CacheState.STREAMING;
                                    } else {
                                        playStatus = CacheItem.CacheState.PLAYING;
                                    }
                                } else {
                                    if (!audioService.isPaused()) {
                                        continue;
                                    }
                                    playStatus = CacheItem.CacheState.PAUSED;
                                }
                                activity.audioCacheService.setItemStatus(uri, playStatus);
                                changed = true;
                            }
                        }
                    }
                } else {
                    int count = activity.playlist.size();
                    changed = false;
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            if (activity.audioCacheService.isAvailable(uri)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(uri);
                                if (cacheItem.cached) {
                                    if (cacheAvailable && activity.isCachedFileAvailable(cacheItem.fileName)) {
                                        continue;
                                    }
                                    activity.audioCacheService.setItemFlag(uri, false);
                                } else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (cacheAvailable && activity.isCachedFileAvailable(cacheItem.fileName)) {
                                        activity.audioCacheService.setItemFlag(uri, true);
                                    } else {
                                        activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                }
                                changed = true;
                            }
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService service = activity.audioCacheService;
            }
            return changed;
        }

        @Override
        protected final void onCancelled() {}

        /**
         * The list is redrawn only when something changed and the task was not cancelled.
         */
        @Override
        protected final void onPostExecute(Object result) {
            Boolean changed = (Boolean) result;
            if (!isCancelled() && changed && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    // admin stuff:
    static final String PACKAGE_NAME = "com.belnorex.bible.king.james";
    /**
     * The write-settings screen needs a "package:" uri naming this app, e.g.
     * "package:com.belnorex.bible.king.james".
     */
    static final String PACKAGE_URI = "package:" + PACKAGE_NAME;

    /**
     * Shown in both time labels whenever a position or duration is unknown.
     */
    static final String DEFAULT_TIME = "0:00";

    // Intents
    static final String EXTRA_AUDIO_FOLDER = PACKAGE_NAME + ".SetRingtoneService.AUDIO_FOLDER";
    /**
     * Extra key for the player type; the intents built here always send 0.
     */
    private static final String EXTRA_PLAYER_TYPE = PACKAGE_NAME + ".extra.PLAYER_TYPE";

    // Dlg types
    private static final int DLG_TRACK_INFO = 2;
    /**
     * Managed dialog ids passed to showDialog and removeDialog; DLG_TRACK_INFO is 2.
     */
    private static final int DLG_GETTING_TRACK_INFO = 3;

    /**
     * Keys under which onSaveInstanceState stores the status text and refresh flags that onCreate
     * reads back.
     */
    static final String STATUS_TEXT = "StatusText";
    static final String START_PROGRESS_WHEN_ACTION_READY = "StartProgressWhenActionReady";
    private static final String NEED_REFRESH_ACTION = "NeedRefreshAction";
    private static final String PLAYLIST_EXPANDABLE = "PlaylistIsExpandable";
    /**
     * Key for the saved first visible row in the activity's own preferences.
     */
    private static final String LIST_POSITION = "listIndex";
    /**
     * Keys in the PREFERENCE_KEY file; the shuffle mode is stored under "PLAYLIST_MODE".
     */
    static final String REPEAT_MODE_KEY = "REPEAT_MODE";
    static final String SHUFFLE_MODE_KEY = "PLAYLIST_MODE";
    private final static String PREFERENCE_KEY  = "com.belnorex.bible.king.james.AudioActivity";

    /**
     * Sound types sent to SetRingtoneService as RINGTONE_TYPE and named by getSoundTypeName.
     */
    static final int TYPE_RINGTONE = 1;
    private static final int TYPE_NOTIFICATION = 2;
    static final int TYPE_ALARM = 4;

    /**
     * Ends the lookup: nothing runs or is pending any more.
     */
    static void clearTrackInfo(Audio177972 activity) {
        // Called by each result path before the info dialog is shown.
        activity.trackInfoTask = null;
        activity.pendingTrackItem = null;
    }

    static void refreshTrackInfo(Audio177972 activity) {
        // New info starts at the top of the scroll view.
        activity.trackInfoScrollY = 0;
    }

    /**
     * The info dialog is built afresh for the new info.
     */
    static void prepareTrackInfoDialog(Audio177972 activity) {
        // Used before showDialog(DLG_TRACK_INFO) so onCreateDialog inflates a fresh view instead
        // of reusing the last one.
        activity.removeDialog(DLG_TRACK_INFO);
    }

    /**
     * Posted when the asset cannot be opened: closes the progress dialog and shows the info dialog
     * with the item's title and description only.
     */
    static final class TrackInfoErrorRunnable implements Runnable {
        final Audio177972 outer;
        final AudioItem item;

        TrackInfoErrorRunnable(Audio177972 outer, AudioItem item) {
            this.outer = outer;
            this.item = item;
        }

        @Override
        public final void run() {
            // Show track info without metadata.
            outer.removeDialog(DLG_GETTING_TRACK_INFO);
            Audio177972.clearTrackInfo(outer);
            Audio177972.prepareTrackInfoDialog(outer);
            // Set track info metadata.
            outer.trackInfoTitle = item.title;
            outer.trackInfoArtist = "";
            outer.trackInfoAlbum = "";
            outer.trackInfoYear = "";
            outer.trackInfoShoutcast = "";
            outer.trackInfoDescription = item.description;
            Audio177972.refreshTrackInfo(outer);
            outer.showingTrackInfo = true;
            outer.showDialog(DLG_TRACK_INFO);
            Analytics.trackEvent("Audio", "Show Track Info", "Error (AssetFileDescriptor)");
        }
    }

    /**
     * Receives tag metadata for assets and non-live files; null metadata leaves artist, album and
     * year empty, and the stream section is always blank.
     */
    static final class TrackInfoMetadataCallback implements MetadataCallback {
        final Audio177972 outer;
        final AudioItem item;

        TrackInfoMetadataCallback(Audio177972 outer, AudioItem item) {
            this.outer = outer;
            this.item = item;
        }

        @Override
        public final void onMetadata(TrackMetadata metadata) {
            outer.removeDialog(DLG_GETTING_TRACK_INFO);
            Audio177972.clearTrackInfo(outer);
            // Set track info metadata.
            outer.trackInfoTitle = item.title;
            if (metadata != null) {
                outer.trackInfoArtist = metadata.artist;
                outer.trackInfoAlbum = metadata.album;
                outer.trackInfoYear = metadata.year;
            }
            else {
                outer.trackInfoArtist = "";
                outer.trackInfoAlbum = "";
                outer.trackInfoYear = "";
            }
            outer.trackInfoShoutcast = "";
            outer.trackInfoDescription = item.description;
            Audio177972.refreshTrackInfo(outer);
            outer.showingTrackInfo = true;
            Audio177972.prepareTrackInfoDialog(outer);
            outer.showDialog(DLG_TRACK_INFO);
            Analytics.trackEvent("Audio", "Show Track Info", "MediaMetadata");
        }
    }

    /**
     * Passes live stream results to showTrackInfo, which posts the dialog work to the handler.
     */
    static final class TrackInfoResultListener implements MetadataLoader.ResultListener {
        final Audio177972 outer;
        final AudioItem item;

        TrackInfoResultListener(Audio177972 outer, AudioItem item) {
            this.outer = outer;
            this.item = item;
        }

        @Override
        public final void onResult(TrackMetadata2 metadata) {
            outer.showTrackInfo(item, metadata);
        }

        @Override
        public final void onError(String message, int errorMessage) {
            // Only codes -3 and -1 record the stream's uri as the last bad one. Every other code is
            // ignored.
            if (errorMessage == -3 ||
                errorMessage == -1) {
                outer.lastBadHtml = item.uri;
            }
        }
    }

    /**
     * Posted when there is no item to look up: closes the progress dialog and shows the
     * unable_to_get_track_info toast.
     */
    static final class TrackInfoUnavailableRunnable implements Runnable {
        final Audio177972 outer;

        TrackInfoUnavailableRunnable(Audio177972 outer) {
            this.outer = outer;
        }

        @Override
        public final void run() {
            outer.removeDialog(DLG_GETTING_TRACK_INFO);
            Toast.makeText(
                outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG
            ).show();
        }
    }
}
