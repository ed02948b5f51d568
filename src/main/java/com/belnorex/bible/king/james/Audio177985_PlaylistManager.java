/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * and reports each result by local broadcast. Every step's status is written both to a field and
 * to a private SharedPreferences file, so other components can poll it through readStatus and the
 * is… helpers. The static current playlist is what expand and save act on, and a successful load
 * or expand replaces it. Cancel requests reach onStartCommand on the main thread, which sets
 * volatile flags that the worker checks once loading or expanding returns.
 */
package com.belnorex.bible.king.james;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import com.belnorex.bible.king.james.Playlist.PlaylistExpander;
import com.belnorex.bible.king.james.Playlist.PlaylistLoader;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An {@link IntentService} subclass for loading, expanding and saving Playlists in a background thread and
 * broadcasting the results.
 */
public class Audio177985_PlaylistManager extends IntentService {

    // Intent extras use this prefix, which differs from the action prefix
    private static final String EXTRA_PREFIX = "com.belnorex.bible.king.james.PlaylistManager.";

    /**
     * Set on the main thread and read on the worker, hence volatile; once true it stays true for
     * this service instance, so any later LOAD or EXPAND it handles also ends as cancelled.
     */
    private volatile boolean cancelled;
    private LocalBroadcastManager broadcaster;
    /**
     * Last value passed to setStatus; error and not-loaded broadcasts report it, so it must be set
     * before they are sent.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Reused for both loading and saving; onDestroy relies on status to tell which job it is
     * running.
     */
    private volatile PlaylistLoader loader;
    private volatile PlaylistExpander expander;

    /**
     * Shared across service instances and callers; expand and save read it, and the loaded and
     * expanded broadcast helpers overwrite it.
     */
    private static Playlist currentPlaylist = null;

    public Audio177985_PlaylistManager() {
        super("Audio177985_PlaylistManager");
    }

    /**
     * Besides prefixing actions and broadcasts, this string without its trailing dot names the
     * SharedPreferences file that holds the status.
     */
    public static String getActionPrefix() {
        return "com.belnorex.bible.king.james.Audio177985.PlaylistManager.";
    }

    /**
     * Returns UNKNOWN when the status has never been stored; a stored name that is not a
     * PlaylistStatus constant makes valueOf throw IllegalArgumentException.
     */
    static PlaylistStatus readStatus(ContextWrapper wrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;

        // Dropping the final '.' must match saveStatus exactly, or reads and writes would go to
        // different preference files.
        SharedPreferences preferences = wrapper.getSharedPreferences(getActionPrefix().substring(0
                , getActionPrefix().length() - 1), Context.MODE_PRIVATE);

        if (preferences != null && preferences.contains("STATUS")) {
            status = PlaylistStatus.valueOf(preferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }

        return status;
    }

    static Intent createLoadIntent(Context context, String filename) {
        String actionPrefix = getActionPrefix();

        Intent intent = new Intent(actionPrefix + "action.LOAD", null, context, Audio177985_PlaylistManager.class);

        intent.putExtra(EXTRA_PREFIX + "extra.FILENAME", filename);
        // A maximum age of 0 turns off the staleness check in loadPlaylist, which only tests age
        // when the limit is above 0; a LOAD intent without this extra gets the one-day default
        // instead.
        intent.putExtra(EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS", 0L);

        return intent;
    }

    /**
     * These helpers reflect the last persisted status, which survives until the next setStatus
     * call.
     */
    static boolean isExpanding(ContextWrapper context) {
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus currentStatus = readStatus(context);

        return currentStatus == PlaylistStatus.SAVING || currentStatus == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus currentStatus = readStatus(context);

        return currentStatus == PlaylistStatus.LOADING || currentStatus == PlaylistStatus.EXPANDING;
    }

    static Playlist getCurrentPlaylist() {

        return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist playlist) {

        currentPlaylist = playlist;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Must exist before onHandleIntent runs, because every send helper uses it.
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        if (intent != null) {
            String action = intent.getAction();

            if ((getActionPrefix() + "action.CANCEL").equals(action)) {
                cancelled = true;

                if (loader != null) {
                    loader.state = PlaylistLoader.LoaderState.CANCELLED;
                }

                if (expander != null) {
                    expander.cancel();
                }

                stopSelf();
            }
        }

        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {

        // While saving, the loader is left running so the write is not interrupted; the expander
        // is cancelled in every case.
        if (status != PlaylistStatus.SAVING) {

            if (loader != null && (loader.isPending() || loader.isRunning())) {
                loader.state = PlaylistLoader.LoaderState.CANCELLED;
            }
        }

        if (expander != null && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {

        PlaylistStatus failureStatus;

        if (intent != null) {
            String action = intent.getAction();

            if ((getActionPrefix() + "action.LOAD").equals(action)) {
                setStatus(PlaylistStatus.LOADING);

                String filename = intent.getStringExtra(EXTRA_PREFIX + "extra.FILENAME");
                // Defaults to one day
                long maxAgeMillis = intent.getLongExtra(EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS",
                        86400000L);

                // An empty filename is still non-null, so sendError puts "" into the broadcast; a
                // null one is omitted.
                if (filename == null || "".equals(filename)) {
                    failureStatus = PlaylistStatus.ERROR_LOADING;

                    setStatus(failureStatus);
                    sendError(filename, null);

                    return;
                }

                Playlist playlist = loadPlaylist(filename, maxAgeMillis);

                // Checked only after loading returns, so a playlist read before the cancel is not
                // broadcast and the stored status becomes CANCELLED_LOADING.
                if (cancelled || (loader != null && loader.isCancelled())
                        || (expander != null && expander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    sendError(filename, null);

                    return;
                }

                // A null playlist covers STALE, NOT_FOUND, ERROR_LOADING and a cancelled open; the
                // not-loaded broadcast carries that status so receivers can tell these apart.
                if (playlist != null) {
                    sendPlaylistLoaded(filename, playlist);
                } else {
                    sendPlaylistNotLoaded(filename);
                }
            } else if ((getActionPrefix() + "action.EXPAND").equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);

                Playlist currentPlaylist = getCurrentPlaylist();
                String playlistID = null;
                String saveAs = null;

                Playlist playlist = null;
                boolean saveAfterExpanding = false;
                // Each ID defaults to 0 when its extra is absent and is passed straight to
                // getStringArray.
                int filesResourceID, titlesResourceID, descriptionsResourceID, trackTypesResourceID;

                if (currentPlaylist != null) {
                    playlistID = currentPlaylist.id;

                    filesResourceID = intent.getIntExtra(EXTRA_PREFIX + "extra.FILES_RES_ID", 0);
                    titlesResourceID = intent.getIntExtra(EXTRA_PREFIX + "extra.TITLES_RES_ID", 0);
                    descriptionsResourceID = intent.getIntExtra(EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID", 0);
                    trackTypesResourceID = intent.getIntExtra(EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID", 0);

                    saveAs = intent.getStringExtra(EXTRA_PREFIX + "extra.FILENAME");

                    // An empty name turns saving off whatever the flag says; a null name lets the
                    // flag stand, and savePlaylist then reports ERROR_SAVING.
                    if ("".equals(saveAs)) {
                        saveAfterExpanding = false;
                    } else {
                        saveAfterExpanding = intent.getBooleanExtra
                                (EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING", false);
                    }

                } else {
                    // With no current playlist there is nothing to expand, so the error carries
                    // neither a filename nor an ID.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    sendError(null, null);

                    return;
                }

                if (cancelled) {
                    failureStatus = PlaylistStatus.CANCELLED_EXPANDING;

                    setStatus(failureStatus);
                    sendError(null, playlistID);

                    return;
                } else if (currentPlaylist != null) {
                    Resources resources = getResources();

                    if (resources != null) {
                        expander = new PlaylistExpander(currentPlaylist.id, currentPlaylist.name);

                        if (expander != null) {
                            String[] files = resources.getStringArray(filesResourceID);
                            String[] titles = resources.getStringArray(titlesResourceID);
                            String[] descriptions = resources.getStringArray(descriptionsResourceID);
                            String[] trackTypes = resources.getStringArray(trackTypesResourceID);

                            // Metadata is copied onto the expander so that the built playlist
                            // keeps the source playlist's author, category, description and
                            // artwork.
                            expander.author = currentPlaylist.author;
                            expander.category = currentPlaylist.category;
                            expander.description = currentPlaylist.description;
                            expander.artwork = currentPlaylist.artwork;

                            playlist = expander.expand(files, titles, descriptions, trackTypes).build();
                        }
                    }
                }

                // Cancellation is tested before the result, so a cancelled expansion reports
                // CANCELLED_EXPANDING even if a playlist was built.
                if (expander != null && expander.isCancelled()) {
                    failureStatus = PlaylistStatus.CANCELLED_EXPANDING;

                    setStatus(failureStatus);
                    sendError(null, playlistID);
                } else if (playlist != null) {
                    setStatus(PlaylistStatus.EXPANDED);
                    // AudioService gets the expanded playlist. The broadcast then makes it
                    // current.
                    AudioService.onPlaylistExpanded(playlist);
                    sendPlaylistExpanded(playlist);

                    if (saveAfterExpanding) {
                        // Saving moves the status on to SAVING and then SAVED or ERROR_SAVING, so
                        // EXPANDED does not remain the stored status.
                        savePlaylist(playlist, saveAs);
                    }
                } else {
                    failureStatus = PlaylistStatus.ERROR_EXPANDING;

                    setStatus(failureStatus);
                    sendError(null, playlistID);
                }
            } else if ((getActionPrefix() + "action.SAVE").equals(action)) {
                setStatus(PlaylistStatus.SAVING);

                Playlist currentPlaylist = getCurrentPlaylist();
                String filename = intent.getStringExtra(EXTRA_PREFIX + "extra.FILENAME");

                // With no current playlist, savePlaylist gets null and reports ERROR_SAVING.
                savePlaylist(currentPlaylist, filename);
            } else if ((getActionPrefix() + "action.CANCEL").equals(action)) {
                // Cancellation is handled in onStartCommand
            }
        }
    }

    private void sendPlaylistNotLoaded(String filename) {
        Intent broadcastIntent = new Intent();

        broadcastIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // Carries the status loadPlaylist left, for example STALE or NOT_FOUND.
        broadcastIntent.putExtra(EXTRA_PREFIX + "extra.STATUS", status.name());
        broadcastIntent.putExtra(EXTRA_PREFIX + "extra.FILENAME", filename);

        broadcaster.sendBroadcast(broadcastIntent);
    }

    private void sendPlaylistLoaded(String filename, Playlist playlist) {
        Intent broadcastIntent = new Intent();

        broadcastIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_LOADED");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

        // The static is replaced before receivers are told; the broadcast holds only the ID, so
        // receivers get the playlist through getCurrentPlaylist.
        currentPlaylist = playlist;
        broadcastIntent.putExtra(EXTRA_PREFIX + "extra.FILENAME", filename);
        broadcastIntent.putExtra(EXTRA_PREFIX + "extra.PLAYLIST_ID", playlist.id);

        broadcaster.sendBroadcast(broadcastIntent);
    }

    private void sendPlaylistExpanded(Playlist playlist) {
        Intent broadcastIntent = new Intent();

        broadcastIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_EXPANDED");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

        currentPlaylist = playlist;
        broadcastIntent.putExtra(EXTRA_PREFIX + "extra.PLAYLIST_ID", playlist.id);

        broadcaster.sendBroadcast(broadcastIntent);
    }

    private void sendPlaylistSaved(String filename) {
        Intent broadcastIntent = new Intent();

        broadcastIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_SAVED");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_PREFIX + "extra.FILENAME", filename);

        broadcaster.sendBroadcast(broadcastIntent);
    }

    /**
     * Status is always included; filename and playlist ID only when non-null.
     */
    private void sendError(String filename, String playlistID) {
        Intent broadcastIntent = new Intent();

        broadcastIntent.setAction(getActionPrefix() + "broadcast.ERROR");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_PREFIX + "extra.STATUS", status.name());

        if (filename != null) {
            broadcastIntent.putExtra(EXTRA_PREFIX + "extra.FILENAME", filename);
        }

        if (playlistID != null) {
            broadcastIntent.putExtra(EXTRA_PREFIX + "extra.PLAYLIST_ID", playlistID);
        }

        broadcaster.sendBroadcast(broadcastIntent);
    }

    private void setStatus(PlaylistStatus status) {
        // Field first, then preferences, so a broadcast sent right after sees the new value.
        this.status = status;

        saveStatus("STATUS", status);
    }

    private void saveStatus(String key, PlaylistStatus status) {
        SharedPreferences preferences = getSharedPreferences(getActionPrefix().substring(0
                , getActionPrefix().length() - 1), Context.MODE_PRIVATE);

        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();

            if (editor != null) {
                editor.putString(key, status.name());
                // commit() writes before returning, which blocks only the worker thread, and lets
                // a readStatus call made right after see this value.
                editor.commit();
            }
        }
    }

    /**
     * Returns a playlist only when the status ends as FRESH; otherwise it returns null with STALE,
     * NOT_FOUND or ERROR_LOADING stored, or with LOADING left unchanged if the loader was
     * cancelled without failing.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        long loaderAge;
        long now = 0;
        Playlist playlist = null;

        loader = new PlaylistLoader();

        if (loader != null) {

            try {
                now = System.currentTimeMillis();

                loader.open(this, filename);

                if (!(loader.isCancelled() || loader.hasFailed())) {
                    // Age counts from the loader's timestamp after open; with a one-day limit, a
                    // timestamp 90,000,000 ms old gives an age above 86,400,000 and is STALE, and
                    // a timestamp in the future gives a negative age, which is also STALE.
                    loaderAge = now - loader.timestamp;

                    if (maxAgeMillis > 0L && (loaderAge < 0L || loaderAge > maxAgeMillis)) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        playlist = loader.read(this);

                        setStatus(PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(playlist);
                    }
                } else if (loader.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException filenfe) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException ioe) {
                ioe.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }

        }

        return playlist;
    }

    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            sendError(filename, null);

            return;
        }

        // A new loader wrapping the playlist replaces the field, and the SAVING status set just
        // before keeps onDestroy from cancelling it.
        setStatus(PlaylistStatus.SAVING);
        loader = new PlaylistLoader(playlist);

        if (loader != null) {
            try {
                loader.save(this, filename);

                setStatus(PlaylistStatus.SAVED);
                sendPlaylistSaved(filename);

                // Only a successful save skips the error path below; an IOException falls through
                // to ERROR_SAVING.
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        setStatus(PlaylistStatus.ERROR_SAVING);
        sendError(filename, null);
    }
}
