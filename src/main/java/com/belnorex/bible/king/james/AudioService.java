/*
 * Owns the app's single MediaPlayer and the playlist it plays. Commands arrive as intents through
 * onStartCommand, from screens and the notification's buttons, or as direct calls on the bound
 * instance. A PLAY for a list not yet in memory parks its index and title until the list's manager
 * hands the list back through onPlaylistLoaded or onPlaylistExpanded. Each track gets a fresh
 * player, prepared asynchronously, and a remote track plays from AudioCacheService's file when one
 * exists. setState keeps the state, the playlist's copy of it, the broadcasts and the foreground
 * notification in step.
 */
package com.belnorex.bible.king.james;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.pm.ServiceInfo;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.PowerManager;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;

/**
 * Plays a Playlist with a MediaPlayer. Screens bind it through ServiceBinder and drive it with the
 * audio.action intents; every change of state, track, text or position goes out as a local
 * broadcast. While a track is loaded a notification offers previous, play / pause, next and stop.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

    /**
     * Preparing covers both an asynchronous prepare and the wait before a retry, when no player
     * exists at all.
     */
    public enum PlaybackState { Stopped, Preparing, Playing, Paused }

    static final String ACTION_PLAY = "com.belnorex.bible.king.james.audio.action.PLAY";
    static final String ACTION_PAUSE = "com.belnorex.bible.king.james.audio.action.PAUSE";
    static final String ACTION_STOP = "com.belnorex.bible.king.james.audio.action.STOP";
    static final String ACTION_PREVIOUS = "com.belnorex.bible.king.james.audio.action.PREVIOUS";
    static final String ACTION_NEXT = "com.belnorex.bible.king.james.audio.action.NEXT";

    static final String EXTRA_TRACK_INDEX = "com.belnorex.bible.king.james.extra.TRACK_INDEX";
    static final String EXTRA_PLAYER_TYPE = "com.belnorex.bible.king.james.extra.PLAYER_TYPE";
    static final String EXTRA_PLAYLIST_ID = "com.belnorex.bible.king.james.extra.PLAYLIST_ID";
    static final String EXTRA_PLAYLIST_MANAGER_PREFIX = "com.belnorex.bible.king.james.extra.PLAYLIST_MANAGER_PREFIX";
    static final String EXTRA_TITLE = "com.belnorex.bible.king.james.extra.TITLE";
    static final String EXTRA_PLAYLIST_LOAD_INTENT = "com.belnorex.bible.king.james.extra.PLAYLIST_LOAD_INTENT";
    static final String EXTRA_STATE = "com.belnorex.bible.king.james.extra.STATE";
    static final String EXTRA_NOW_PLAYING_TEXT = "com.belnorex.bible.king.james.extra.NOW_PLAYING_TEXT";
    static final String EXTRA_SEEK_POSITION = "com.belnorex.bible.king.james.extra.SEEK_POSITION";
    static final String EXTRA_ERROR_MESSAGE = "com.belnorex.bible.king.james.extra.ERROR_MESSAGE";

    static final String BROADCAST_STATE_CHANGED = "com.belnorex.bible.king.james.broadcast.STATE_CHANGED";
    static final String BROADCAST_NOW_PLAYING_TEXT_CHANGED = "com.belnorex.bible.king.james.broadcast.NOW_PLAYING_TEXT_CHANGED";
    static final String BROADCAST_POSITION_CHANGED = "com.belnorex.bible.king.james.broadcast.POSITION_CHANGED";
    static final String BROADCAST_TRACK_CHANGED = "com.belnorex.bible.king.james.broadcast.TRACK_CHANGED";
    static final String BROADCAST_ERROR = "com.belnorex.bible.king.james.broadcast.ERROR";

    private static final String CHANNEL_ID = "audio_playback";
    /** Retries of a remote track after a player error, one second apart, before it is given up. */
    private static final int MAX_RETRIES = 3;
    private static final int RETRY_DELAY_MS = 1000;

    /** The running service, for the playlist managers' static calls; null when none runs. */
    private static AudioService instance;

    /**
     * The retries spent on the current track after player errors. Callers set it to 0 whenever
     * they hand the service a list, so a list never inherits earlier retries.
     */
    public int startIndex;

    /**
     * ServiceBinder hands this instance to binding screens; AudioCacheService is reached the same
     * way in cacheConnection.
     */
    private final IBinder binder = new ServiceBinder<AudioService>(this);
    /**
     * The handler is tied to the main looper, so retries run on the same thread as the commands
     * handled by onStartCommand.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private LocalBroadcastManager broadcaster;
    private NotificationManager notificationManager;
    private MediaPlayer player;
    private PlaybackState state = PlaybackState.Stopped;
    /**
     * This is taken from EXTRA_PLAYER_TYPE of each command that carries a valid ordinal, and it is
     * echoed in every state broadcast.
     */
    private PlayerType playerType = PlayerType.STREAM;
    private Playlist playlist;
    /** The item handed to the player; it stays set after a stop. */
    private AudioItem currentItem;
    /**
     * setDataSource sets this, and it is true only for a remote track with no usable cached file.
     */
    private boolean streaming;
    /** A pause asked for while the track was still preparing. */
    private boolean pauseWhenPrepared;
    /**
     * This is used only while no playlist is set; once one is, the playlist's own repeatMode is
     * read and written instead.
     */
    private Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;

    /**
     * Whether a PLAY that waits for its playlist starts when the playlist manager hands the list
     * over. Screens turn it off when they give the service a list of their own.
     */
    private boolean autoResume;
    /**
     * A non-null id means a PLAY is waiting for that list; the index and title belong to that
     * waiting PLAY.
     */
    private String pendingPlaylistId;
    private int pendingTrackIndex = -1;
    private String pendingTitle;
    private BroadcastReceiver managerErrorReceiver;

    private AudioCacheService cacheService;
    private boolean cacheBound;
    private final ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            if (service instanceof ServiceBinder) {
                // Until this runs, and after a disconnect, cacheService is null and setDataSource
                // streams every remote track.
                cacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheService = null;
        }
    };

    /**
     * onError posts this after a delay. startTrack, stop and onDestroy remove it, so a retry
     * cannot restart a track that was replaced or stopped.
     */
    private final Runnable retryTrack = new Runnable() {
        @Override
        public void run() {
            startTrack();
        }
    };

    /**
     * Called by a playlist manager, on its own thread, when it has loaded a saved playlist.
     */
    public static void onPlaylistLoaded(Playlist playlist) {
        deliverPlaylist(playlist);
    }

    /**
     * Called by a playlist manager, on its own thread, when it has expanded a playlist.
     */
    public static void onPlaylistExpanded(Playlist playlist) {
        deliverPlaylist(playlist);
    }

    private static void deliverPlaylist(final Playlist playlist) {
        // Managers call from their own threads, so the hand-over is posted to the main thread.
        // instance is read when the post runs, so a list that arrives after onDestroy is dropped.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (instance != null) {
                    instance.playlistArrived(playlist);
                }
            }
        });
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        broadcaster = LocalBroadcastManager.getInstance(this);
        notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= 26) {
            NotificationChannel channel = new NotificationChannel(CHANNEL_ID,
                    getString(R.string.service_notification_channel), NotificationManager.IMPORTANCE_LOW);
            channel.setShowBadge(false);
            notificationManager.createNotificationChannel(channel);
        }
        // cacheBound records whether binding succeeded, so onDestroy unbinds only a connection
        // that exists.
        cacheBound = bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
    }

    @Override
    public void onDestroy() {
        // The pending retry is removed first so it cannot build a new player after releasePlayer.
        handler.removeCallbacks(retryTrack);
        releasePlayer();
        clearPending();
        if (cacheBound) {
            unbindService(cacheConnection);
        }
        stopForeground(true);
        // Only this service clears the static, so a newer instance that is already registered
        // keeps its entry.
        if (instance == this) {
            instance = null;
        }
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && intent.getAction() != null) {
            handleAction(intent);
        }
        // The system does not recreate the service after killing it; an intent that is null or has
        // no action is ignored above.
        return START_NOT_STICKY;
    }

    private void handleAction(Intent intent) {
        // The current type is the default, so a command without the extra keeps it, and an
        // out-of-range ordinal is ignored.
        int type = intent.getIntExtra(EXTRA_PLAYER_TYPE, playerType.ordinal());
        if (type >= 0 && type < PlayerType.values().length) {
            playerType = PlayerType.values()[type];
        }
        String action = intent.getAction();
        if (ACTION_PLAY.equals(action)) {
            handlePlay(intent);
        } else if (ACTION_PAUSE.equals(action)) {
            pause();
        } else if (ACTION_STOP.equals(action)) {
            stop();
        } else if (ACTION_PREVIOUS.equals(action)) {
            // previous and next return false when the list cannot move, and the player is then
            // left as it is.
            if (playlist != null && playlist.previous()) {
                changeTrack();
            }
        } else if (ACTION_NEXT.equals(action)) {
            if (playlist != null && playlist.next(Playlist.AdvanceReason.MANUAL)) {
                changeTrack();
            }
        }
    }

    /**
     * A PLAY naming a playlist other than the service's waits for that list: the load intent it
     * carries asks the list's manager to load it, and onPlaylistLoaded starts the track.
     */
    private void handlePlay(Intent intent) {
        int index = intent.getIntExtra(EXTRA_TRACK_INDEX, -1);
        String title = intent.getStringExtra(EXTRA_TITLE);
        String id = intent.getStringExtra(EXTRA_PLAYLIST_ID);
        // A PLAY without a list id, or with the id of the current list, plays at once.
        if (id != null && (playlist == null || !id.equals(playlist.id))) {
            PendingIntent loadIntent = intent.getParcelableExtra(EXTRA_PLAYLIST_LOAD_INTENT);
            if (loadIntent != null) {
                waitForPlaylist(id, index, title,
                        intent.getStringExtra(EXTRA_PLAYLIST_MANAGER_PREFIX), loadIntent);
            }
            // Without a load intent the PLAY is dropped, since nothing would ever deliver the
            // list.
            return;
        }
        play(index, title);
    }

    private void waitForPlaylist(String id, int index, String title, String managerPrefix, PendingIntent loadIntent) {
        // Any earlier wait is dropped first, which also unregisters its error receiver, so only
        // the latest PLAY can be resumed.
        clearPending();
        pendingPlaylistId = id;
        pendingTrackIndex = index;
        pendingTitle = title;
        autoResume = true;
        if (managerPrefix != null) {
            // A manager that fails to load the list ends the wait.
            managerErrorReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    clearPending();
                }
            };
            // The receiver listens for the manager's action prefix followed by "broadcast.ERROR",
            // and clearPending unregisters it.
            broadcaster.registerReceiver(managerErrorReceiver, new IntentFilter(managerPrefix + "broadcast.ERROR"));
        }
        try {
            loadIntent.send();
        } catch (PendingIntent.CanceledException e) {
            // A cancelled PendingIntent can never deliver the list, so the wait ends at once.
            clearPending();
        }
    }

    private void clearPending() {
        pendingPlaylistId = null;
        pendingTrackIndex = -1;
        pendingTitle = null;
        if (managerErrorReceiver != null) {
            broadcaster.unregisterReceiver(managerErrorReceiver);
            managerErrorReceiver = null;
        }
    }

    private void playlistArrived(Playlist loaded) {
        // A list that nobody is waiting for, or one with another id, is ignored.
        if (loaded == null || pendingPlaylistId == null || !pendingPlaylistId.equals(loaded.id)) {
            return;
        }
        int index = pendingTrackIndex;
        String title = pendingTitle;
        // The wait is cleared before playing, and also when autoResume is off; in that case the
        // list is not taken and nothing plays.
        clearPending();
        if (autoResume) {
            autoResume = false;
            setPlaylist(loaded);
            play(index, title);
        }
    }

    /**
     * Plays the track at index (the list's current one when -1); a title that names another track
     * of the list wins over the index. The track already loaded is resumed rather than restarted.
     */
    private void play(int index, String title) {
        if (playlist == null || playlist.size() == 0) {
            // A missing or empty list reports an error and changes nothing.
            broadcastError(getString(R.string.service_error_no_playlist));
            return;
        }
        if (index < 0) {
            index = playlist.getCurrentIndex();
        }
        // An index the list rejects falls back to the first track.
        if (!playlist.isValidIndex(index)) {
            index = 0;
        }
        // The first track whose title matches wins; with no match, the index stays as computed
        // above.
        if (title != null && !title.equals(playlist.getItem(index).title)) {
            for (int i = 0; i < playlist.size(); i++) {
                if (title.equals(playlist.getItem(i).title)) {
                    index = i;
                    break;
                }
            }
        }
        AudioItem item = playlist.getItem(index);
        // The same uri and title while not stopped resume instead of restarting. From Paused this
        // starts the player, from Preparing it cancels a pending pause, and while Playing nothing
        // changes.
        if (state != PlaybackState.Stopped && AudioItem.areSame(item, currentItem)) {
            playlist.setCurrentIndex(index);
            resume();
            return;
        }
        playlist.setCurrentIndex(index);
        startTrack();
    }

    private void resume() {
        pauseWhenPrepared = false;
        if (state == PlaybackState.Paused) {
            player.start();
            setState(PlaybackState.Playing);
        }
    }

    private void pause() {
        if (state == PlaybackState.Playing) {
            player.pause();
            setState(PlaybackState.Paused);
        } else if (state == PlaybackState.Preparing) {
            pauseWhenPrepared = true;
        }
    }

    /**
     * Stops playback and leaves the service to end once no screen is bound to it.
     */
    private void stop() {
        // The retry is removed first, or a pending one would start the track again after the stop.
        handler.removeCallbacks(retryTrack);
        releasePlayer();
        pauseWhenPrepared = false;
        setState(PlaybackState.Stopped);
        stopSelf();
    }

    /**
     * After previous or next moved the list: the new current track plays unless the service is
     * stopped, where only the index moves.
     */
    private void changeTrack() {
        // A new track starts with no retries spent.
        startIndex = 0;
        if (state == PlaybackState.Stopped) {
            // While stopped, only the listeners hear of the move, so screens show the new current
            // track without it playing.
            broadcast(new Intent(BROADCAST_TRACK_CHANGED));
        } else {
            startTrack();
        }
    }

    /**
     * Loads the list's current track into a new player and prepares it; onPrepared starts it.
     */
    private void startTrack() {
        handler.removeCallbacks(retryTrack);
        // The old player is released first, so its late callbacks fail the mp != player checks.
        releasePlayer();
        AudioItem item = playlist != null ? playlist.getCurrentItem() : null;
        if (item == null) {
            // A list without a current item ends playback.
            stop();
            return;
        }
        currentItem = item;
        player = new MediaPlayer();
        player.setAudioStreamType(AudioManager.STREAM_MUSIC);
        player.setWakeMode(getApplicationContext(), PowerManager.PARTIAL_WAKE_LOCK);
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        broadcast(new Intent(BROADCAST_TRACK_CHANGED));
        // The state is set before the text is built, because getNowPlayingText answers the
        // no-track string while the state is Stopped.
        setState(PlaybackState.Preparing);
        broadcast(new Intent(BROADCAST_NOW_PLAYING_TEXT_CHANGED).putExtra(EXTRA_NOW_PLAYING_TEXT, getNowPlayingText()));
        try {
            setDataSource(item);
            player.prepareAsync();
        } catch (IOException | RuntimeException e) {
            // Failures while setting the source or starting the prepare take the same path as
            // player errors, so remote tracks get their retries here too.
            onError(player, MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
        }
    }

    /**
     * An asset plays from the playlist's folder in the assets, a remote track from its cached file
     * when the cache holds one, otherwise from its address.
     */
    private void setDataSource(AudioItem item) throws IOException {
        if (item.isAsset()) {
            String folder = playlist.folder;
            // An asset's uri is relative to the playlist's folder: folder "audio" and uri "a.mp3"
            // open "audio/a.mp3". With no folder, the uri is used alone.
            String path = folder == null || folder.length() == 0 ? item.uri : folder + "/" + item.uri;
            AssetFileDescriptor afd = getAssets().openFd(path);
            try {
                player.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
            } finally {
                // The MediaPlayer API leaves closing the descriptor to the caller once
                // setDataSource has returned.
                afd.close();
            }
            streaming = false;
            return;
        }
        String cachedPath = null;
        if (cacheService != null && cacheService.hasFile(item.uri)) {
            cachedPath = cacheService.getFilePath(item.uri);
            // A cache entry whose file has vanished is ignored, and the track streams from its
            // address.
            if (cachedPath != null && !new File(cachedPath).exists()) {
                cachedPath = null;
            }
        }
        streaming = cachedPath == null;
        player.setDataSource(streaming ? item.uri : cachedPath);
    }

    private void releasePlayer() {
        if (player != null) {
            player.release();
            player = null;
        }
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        // Callbacks from a player that was already released and replaced are ignored.
        if (mp != player) {
            return;
        }
        if (pauseWhenPrepared) {
            pauseWhenPrepared = false;
            // The player stays prepared but unstarted, and resume starts it later.
            setState(PlaybackState.Paused);
        } else {
            mp.start();
            setState(PlaybackState.Playing);
        }
    }

    /**
     * At the end of a track the list advances by its repeat mode, and playback stops where it
     * gives no next track. A live stream that ends has dropped and is retried like an error.
     */
    @Override
    public void onCompletion(MediaPlayer mp) {
        if (mp != player) {
            return;
        }
        if (currentItem != null && currentItem.type.isLiveStream()) {
            // MEDIA_ERROR_SERVER_DIED is passed only so that onError's retry logic runs; onError
            // does not examine the value.
            onError(mp, MediaPlayer.MEDIA_ERROR_SERVER_DIED, 0);
            return;
        }
        // A finished track clears the retry count before the next one starts.
        startIndex = 0;
        if (playlist != null && playlist.next(Playlist.AdvanceReason.AUTOMATIC)) {
            startTrack();
        } else {
            stop();
        }
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        if (mp != player) {
            return true;
        }
        // A remote track is retried up to MAX_RETRIES times in a row. Errors seen with startIndex
        // at 0, 1 and 2 schedule retries, and the fourth failure gives up. Non-remote tracks fail
        // at once. During the wait the state reads Preparing with no player.
        if (currentItem.isRemote() && startIndex < MAX_RETRIES) {
            startIndex++;
            releasePlayer();
            setState(PlaybackState.Preparing);
            handler.postDelayed(retryTrack, RETRY_DELAY_MS);
            // Returning true tells MediaPlayer the error was handled, so it does not also call
            // onCompletion.
            return true;
        }
        // The title is read before stop, which switches the text to the no-track string.
        String title = getNowPlayingText();
        stop();
        broadcastError(getString(R.string.service_error_playing, title));
        return true;
    }

    private void setState(PlaybackState newState) {
        state = newState;
        if (playlist != null) {
            // The playlist keeps its own copy of the state, so anyone holding the list can read it
            // without the service.
            playlist.playerState = newState;
        }
        broadcast(new Intent(BROADCAST_STATE_CHANGED)
                .putExtra(EXTRA_STATE, newState.name())
                .putExtra(EXTRA_PLAYER_TYPE, playerType.ordinal()));
        updateNotification();
    }

    private void broadcast(Intent intent) {
        broadcaster.sendBroadcast(intent);
    }

    private void broadcastError(String message) {
        broadcast(new Intent(BROADCAST_ERROR).putExtra(EXTRA_ERROR_MESSAGE, message));
    }

    private void updateNotification() {
        int id = R.id.audio_playback_notification;
        // Stopped removes the notification entirely, while Preparing and Playing keep the service
        // in the foreground.
        if (state == PlaybackState.Stopped) {
            stopForeground(true);
            notificationManager.cancel(id);
            return;
        }
        Notification notification = buildNotification();
        if (state == PlaybackState.Paused) {
            // Paused, the notification stays but may be swiped away.
            stopForeground(false);
            notificationManager.notify(id, notification);
        } else if (Build.VERSION.SDK_INT >= 29) {
            // From API 29 the foreground type is given explicitly as media playback.
            startForeground(id, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PLAYBACK);
        } else {
            startForeground(id, notification);
        }
    }

    private Notification buildNotification() {
        // When paused, the middle button becomes play and the notification can be dismissed, since
        // setOngoing follows !paused.
        boolean paused = state == PlaybackState.Paused;
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, CHANNEL_ID)
                .setSmallIcon(R.drawable.ic_stat_audio)
                .setContentTitle(getNowPlayingText())
                .setContentText(playlist != null ? playlist.name : null)
                .setOngoing(!paused)
                .setOnlyAlertOnce(true)
                .setShowWhen(false)
                .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
                .addAction(R.drawable.ic_audio_previous, getString(R.string.service_action_previous), actionIntent(ACTION_PREVIOUS))
                .addAction(paused ? R.drawable.ic_audio_play : R.drawable.ic_audio_pause,
                        getString(paused ? R.string.service_action_play : R.string.service_action_pause),
                        actionIntent(paused ? ACTION_PLAY : ACTION_PAUSE))
                .addAction(R.drawable.ic_audio_next, getString(R.string.service_action_next), actionIntent(ACTION_NEXT))
                .addAction(R.drawable.ic_audio_stop, getString(R.string.service_action_stop), actionIntent(ACTION_STOP));
        // Tapping the notification opens the app's launch activity, when the package has one.
        Intent launch = getPackageManager().getLaunchIntentForPackage(getPackageName());
        if (launch != null) {
            builder.setContentIntent(PendingIntent.getActivity(this, 0, launch, pendingFlags()));
        }
        return builder.build();
    }

    private PendingIntent actionIntent(String action) {
        // Every button uses request code 0 but a different action, so each gets its own
        // PendingIntent; FLAG_UPDATE_CURRENT reuses one that already exists.
        return PendingIntent.getService(this, 0, new Intent(action, null, this, AudioService.class), pendingFlags());
    }

    private static int pendingFlags() {
        // FLAG_IMMUTABLE exists from API 23, so older versions get only FLAG_UPDATE_CURRENT.
        return PendingIntent.FLAG_UPDATE_CURRENT | (Build.VERSION.SDK_INT >= 23 ? PendingIntent.FLAG_IMMUTABLE : 0);
    }

    public String getPlayAction() {
        return ACTION_PLAY;
    }

    public String getPauseAction() {
        return ACTION_PAUSE;
    }

    public String getStopAction() {
        return ACTION_STOP;
    }

    public String getPreviousAction() {
        return ACTION_PREVIOUS;
    }

    public String getNextAction() {
        return ACTION_NEXT;
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    /**
     * Makes the list the service's; a track already playing plays on.
     */
    public void setPlaylist(Playlist playlist) {
        // The service's own repeatMode is not copied onto the new list, and currentItem keeps
        // pointing at the track loaded from the old list.
        this.playlist = playlist;
    }

    public void setAutoResume(boolean autoResume) {
        this.autoResume = autoResume;
    }

    /**
     * The track playing, preparing or paused; when stopped, the list's current track.
     */
    public AudioItem getCurrentItem() {
        // When stopped, currentItem may still name the last track played, so the list's current
        // track is returned instead.
        if (state != PlaybackState.Stopped && currentItem != null) {
            return currentItem;
        }
        return playlist != null ? playlist.getCurrentItem() : null;
    }

    public PlaybackState getState() {
        return state;
    }

    public boolean isPlaying() {
        return state == PlaybackState.Playing;
    }

    public boolean isPaused() {
        return state == PlaybackState.Paused;
    }

    public boolean isStopped() {
        return state == PlaybackState.Stopped;
    }

    /**
     * Whether the track playing comes over the network rather than from an asset or a cached file.
     */
    public boolean isStreaming() {
        // streaming keeps its last value after a stop, so the state check is needed.
        return state != PlaybackState.Stopped && streaming;
    }

    /**
     * Whether a track is prepared, so that it has a position and a duration.
     */
    public boolean hasTrack() {
        return state == PlaybackState.Playing || state == PlaybackState.Paused;
    }

    public String getNowPlayingText() {
        if (state == PlaybackState.Stopped || currentItem == null) {
            return getString(R.string.no_track);
        }
        return currentItem.title.length() > 0 ? currentItem.title : currentItem.uri;
    }

    /**
     * The position in the track in milliseconds; -1 without a prepared track.
     */
    public int getPosition() {
        // The player is queried only when prepared; in Preparing it may not exist, during a retry
        // wait.
        return hasTrack() ? player.getCurrentPosition() : -1;
    }

    /**
     * The track's length in milliseconds; -1 without a prepared track.
     */
    public int getDuration() {
        return hasTrack() ? player.getDuration() : -1;
    }

    public void seekTo(int position) {
        if (hasTrack()) {
            player.seekTo(position);
            // The broadcast carries the requested position, not one read back from the player.
            broadcast(new Intent(BROADCAST_POSITION_CHANGED).putExtra(EXTRA_SEEK_POSITION, position));
        }
    }

    public void setRepeatMode(Playlist.RepeatMode repeatMode) {
        // The mode is kept on the service as well, so it is still known while no list is set.
        this.repeatMode = repeatMode;
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
    }

    public Playlist.RepeatMode getRepeatMode() {
        return playlist != null ? playlist.repeatMode : repeatMode;
    }

    public Playlist.ShuffleMode getShuffleMode() {
        // Without a list, the mode reads as SEQUENTIAL.
        return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }
}
