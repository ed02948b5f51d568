/*
 * Runs as an Android service that keeps an in-memory map of audio items keyed by URL, bound to a
 * named cache file. It drives separate worker services for downloading (FileDownloader), for
 * saving and loading maps (AudioCacheSaver, AudioCacheLoader), and for recording a finished
 * download into a cache file that is not current (AudioCacheUpdater). Requests arrive through the
 * TrackInfoLoader methods or onStartCommand. Workers answer with local broadcasts, which four
 * inner receivers turn into map updates, AudioCache broadcasts and changes to the foreground
 * download count. A static registry holds maps by file name, and change and save timestamps decide
 * when the current map is written back; onCreate must run first, since it creates the broadcast
 * manager and registers the receivers that every reply depends on.
 */
package com.belnorex.bible.king.james;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The simple TrackInfoLoader getters and setters forward to currentCache; when currentCache is
 * null the getters return "", false or CacheItem.empty() and the setters do nothing.
 */
public class AudioCacheService extends Service implements TrackInfoLoader {

    private static final String PREFS_FILE = "AudioCacheService";
    private static final String PREF_NOT_FOUND_PREFIX = "notfound_";
    /**
     * Passed as the first constructor argument of each AudioCacheMap this service creates;
     * getDefaultCacheSize exposes it to other classes in the same package.
     */
    private static final int DEFAULT_CACHE_SIZE = 1024;

    /**
     * Static, so registered maps outlive a single service instance. Null until the first
     * registerCache call, which is why getCache checks for null; ConcurrentHashMap allows access
     * from different threads without outside locking.
     */
    private static Map<String, AudioCacheMap> cacheMaps;

    /**
     * Created in onCreate; every broadcast helper uses it, so none of them may run before
     * onCreate.
     */
    LocalBroadcastManager localBroadcastManager;
    private NotificationManager notificationManager;
    /**
     * Built lazily by getNotificationBuilder and reused, so content text and progress set by one
     * call stay until a later call changes them.
     */
    private NotificationCompat.Builder notificationBuilder;

    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;

    /**
     * URLs whose download this service is still waiting on. The set is null rather than empty when
     * nothing is pending: removePending drops it on the last removal and markPending recreates it.
     */
    private Set<String> pendingDownloads;
    /**
     * Counts showForegroundNotification calls not yet matched by finishDownload; the foreground
     * notification stays up while the count is above zero.
     */
    private int activeDownloads;

    private long lastChangeTime;
    /**
     * Holds the change time that the last completed save covered, not the time the save finished.
     */
    private long lastSaveTime;
    /**
     * Snapshot of lastChangeTime taken when a save starts; on SAVED it becomes lastSaveTime.
     * Example: a change at 100 starts a save with snapshot 100, another change lands at 150, and
     * SAVED sets lastSaveTime to 100, so 150 > 100 still reports unsaved changes.
     */
    private long savingChangeTime;
    /**
     * Optional outside listener; statusChangeListener forwards status changes to it after
     * broadcasting them, when it is set.
     */
    private TrackInfoLoader.StatusListener statusListener;
    /**
     * Name of the cache file the current map belongs to; the empty string means none has been
     * chosen, which setCurrentFile treats as a reason to merge.
     */
    private String currentFileName = "";
    /**
     * Name whose save is in flight. startSaver refuses a second save of the same name, and the
     * saver receiver ignores replies for any other name.
     */
    private String savingFileName;
    /**
     * Name whose plain load is in flight: loadFile skips a name already loading, and loader
     * CANCELLED, FILE_NOT_FOUND and ERROR replies for plain loads are matched against it.
     */
    private String loadingFileName;
    /**
     * A file name to load once the save in flight ends; the saver receiver starts it on SAVED,
     * CANCELLED or ERROR, and loadFile clears it when it starts that name.
     */
    private String queuedFileName = "";

    /**
     * Turns a map's file-deletion outcome into a DELETED broadcast, or an ERROR broadcast carrying
     * the formatted message. Every map this service creates or adopts gets this listener.
     */
    private AudioCacheMap.DeleteListener deleteListener = new AudioCacheMap.DeleteListener() {
        @Override
        public void onFileDeleted(String uri, String path, boolean deleted) {
            if (deleted) {
                broadcastDeleted(uri, path);
            } else {
                broadcastErrorMessage(uri, getString(R.string.unable_to_delete_file, path));
            }
        }
    };

    /**
     * Its statusListener is attached only in onCreate, because statusChangeListener is declared
     * further down and is still null when this initializer runs.
     */
    private AudioCacheMap currentCache = new AudioCacheMap(DEFAULT_CACHE_SIZE, deleteListener);

    static int getDefaultCacheSize(){
        return DEFAULT_CACHE_SIZE;
    }

    /**
     * Every call adds one to activeDownloads, so each must be paired with one finishDownload.
     * startForeground with the same id replaces the notification already shown rather than adding
     * another.
     */
    private void showForegroundNotification(Notification notification) {
        activeDownloads++;
        startForeground(R.id.audio_download_notification, notification);
    }

    /**
     * Any later timestamp makes hasChangedSinceSave true until a save started after this point
     * completes.
     */
    private void markChanged() {
        lastChangeTime = System.currentTimeMillis();
    }

    /**
     * Called for a DOWNLOADED broadcast whose cache file is not current: rather than editing the
     * current map, it asks AudioCacheUpdater to record the download in the named file. Any null or
     * empty argument makes it do nothing.
     */
    private void updateDownloaded(String cacheFileName, String uri, String targetPath, Intent sourceIntent) {
        if (cacheFileName == null || cacheFileName.isEmpty()
                || uri == null || uri.isEmpty()
                || targetPath == null || targetPath.isEmpty()) {
            return;
        }
        Intent intent = new Intent("com.belnorex.bible.king.james.AudioCacheUpdater.action.SET_DOWNLOADED", null, getApplicationContext(), AudioCacheUpdater.class);
        // The downloader's extras are copied first so AUTOPLAY and AUTOPLAY_INTENT reach the
        // updater; the puts below then set the file name, key and path explicitly over any copied
        // values.
        if (sourceIntent != null) {
            intent.putExtras(sourceIntent.getExtras());
        }
        intent.putExtra("com.belnorex.bible.king.james.extra.AUDIO_CACHE_FILENAME", cacheFileName);
        intent.putExtra("com.belnorex.bible.king.james.extra.KEY", uri);
        intent.putExtra("com.belnorex.bible.king.james.extra.PATH", targetPath);
        // On API 26 and later ContextCompat.startForegroundService uses startForegroundService,
        // which expects the started service to call startForeground shortly after.
        android.support.v4.content.ContextCompat.startForegroundService(this, intent);
    }

    /**
     * Binds a map to a file name in the static registry, creating the registry on first use. A
     * null map removes the entry, and a null or empty name is ignored.
     */
    public static void registerCache(String cacheFileName, AudioCacheMap cacheMap) {
        if (cacheFileName == null || cacheFileName.length() <= 0) {
            return;
        }
        if (cacheMaps == null) {
            cacheMaps = new ConcurrentHashMap<>();
        }
        if (cacheMaps != null) {
            if (cacheMap != null) {
                cacheMaps.put(cacheFileName, cacheMap);
            } else {
                cacheMaps.remove(cacheFileName);
            }
        }
    }

    /**
     * Returns null for a null or empty name, before any registration, or when no map is registered
     * under the name.
     */
    public static AudioCacheMap getCache(String cacheFileName) {
        if (cacheFileName != null && cacheFileName.length() > 0 && cacheMaps != null) {
            return cacheMaps.get(cacheFileName);
        }
        return null;
    }

    /**
     * The flag is stored as a boolean under "notfound_" plus cacheFileName. apply writes it
     * asynchronously.
     */
    private static void markNotFound(Context context, String cacheFileName) {
        if (cacheFileName == null || cacheFileName.length() <= 0) {
            return;
        }
        // Uses the same private preferences file that isMarkedNotFound reads, so a name marked
        // here is skipped by later mergeAndDelete calls.
        SharedPreferences prefs = context.getSharedPreferences(PREFS_FILE, MODE_PRIVATE);
        if (prefs == null) {
            return;
        }
        SharedPreferences.Editor editor = prefs.edit();
        if (editor == null) {
            return;
        }
        editor.putBoolean(PREF_NOT_FOUND_PREFIX + cacheFileName, true);
        editor.apply();
    }

    /**
     * Starts AudioCacheSaver for cacheFileName. The map is registered first because the saver is
     * given only the file name. A null or empty name, a null map, or a save of the same name
     * already in flight makes this a no-op.
     */
    private void startSaver(String cacheFileName, AudioCacheMap cacheMap) {
        if (cacheFileName == null || cacheFileName.length() <= 0
                || cacheMap == null || cacheFileName.equals(savingFileName)) {
            return;
        }
        Intent intent = new Intent(this, AudioCacheSaver.class);
        registerCache(cacheFileName, cacheMap);
        intent.putExtra("com.belnorex.bible.king.james.extra.FILENAME", cacheFileName);
        savingFileName = cacheFileName;
        // Taken before the save starts, so changes made while it runs stay newer than the eventual
        // lastSaveTime.
        savingChangeTime = lastChangeTime;
        android.support.v4.content.ContextCompat.startForegroundService(this, intent);
    }

    /**
     * With no map registered under cacheFileName, a new empty map becomes current at once and the file
     * is loaded in the background. When LOADED arrives for this name, this method runs again with
     * merge set. With a registered map, merge folds the current map into it before it takes over.
     */
    private void switchToFile(String cacheFileName, boolean merge) {
        AudioCacheMap mapToUse = getCache(cacheFileName);
        if (mapToUse == null) {
            mapToUse = new AudioCacheMap(DEFAULT_CACHE_SIZE, deleteListener);
            currentCache = mapToUse;
            // Attached so item status changes in the new map mark the service changed and get
            // broadcast.
            currentCache.statusListener = statusChangeListener;
            registerCache(cacheFileName, currentCache);
            // The empty map serves lookups while the loader runs; loadFile does nothing if this
            // name is already loading.
            loadFile(cacheFileName);
        } else {
            // A registered map may carry other listeners or none, since onDestroy clears them, so
            // both are set again before it becomes current.
            mapToUse.deleteListener = deleteListener;
            mapToUse.statusListener = statusChangeListener;
            if (merge && currentCache != null && mapToUse != currentCache) {
                mapToUse.mergeFrom(currentCache);
            }
            currentCache = mapToUse;
        }
        // Set in both branches, so the name changes even while the map still has to load.
        currentFileName = cacheFileName;
    }

    /**
     * Reads the flag markNotFound writes; false for a null or empty name or when the flag was
     * never set.
     */
    private static boolean isMarkedNotFound(Context context, String cacheFileName) {
        if (cacheFileName == null || cacheFileName.length() <= 0) {
            return false;
        }
        SharedPreferences prefs = context.getSharedPreferences(PREFS_FILE, MODE_PRIVATE);
        if (prefs == null) {
            return false;
        }
        return prefs.getBoolean(PREF_NOT_FOUND_PREFIX + cacheFileName, false);
    }

    /**
     * Runs after the loader finishes a MERGE_AND_DELETE load. The map registered under cacheFileName
     * absorbs the current map and becomes current under currentFileName. The old file is then
     * deleted, marked not found and dropped from the registry. Returns false for an empty name,
     * the current file, or a name with no registered map.
     */
    private boolean mergeAndRemove(String cacheFileName) {
        if (cacheFileName == null || cacheFileName.length() <= 0 || cacheFileName.equals(currentFileName)) {
            return false;
        }
        AudioCacheMap mapToRemove = getCache(cacheFileName);
        if (mapToRemove != null) {
            if (mapToRemove != null) {
                mapToRemove.deleteListener = deleteListener;
                mapToRemove.statusListener = statusChangeListener;
                // The check keeps a map from being merged into itself when the loaded map is
                // already current.
                if (mapToRemove != currentCache && currentCache != null) {
                    mapToRemove.mergeFrom(currentCache);
                }
                currentCache = mapToRemove;
                // The merged map is registered under the current name, so later
                // getCache(currentFileName) and saves use it; cacheFileName itself is removed from
                // the registry below.
                registerCache(currentFileName, currentCache);
            }
            // getFileStreamPath resolves the bare name inside the app's private files directory.
            File file = getFileStreamPath(cacheFileName);
            String path = file.getAbsolutePath();
            if (file.exists()) {
                // Deletion runs asynchronously and its outcome is ignored; the name is marked not
                // found below whether or not the file is removed.
                FileDeleteTask fileDeleteTask = new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                    @Override
                    public void onDeleteResult(boolean success) {
                        // The result of deleting the merged file is not needed.
                    }
                });
                fileDeleteTask.execute(new String[]{path});
            }
            markNotFound(this, cacheFileName);
            if (cacheFileName != null && cacheFileName.length() > 0) {
                if (cacheMaps != null) {
                    cacheMaps.remove(cacheFileName);
                }
            }
            // Returns true once the merge and cleanup have been started, whether or not a file
            // existed to delete.
            return true;
        }
        return false;
    }

    /**
     * Saves the current map under currentFileName only when a change is newer than the last
     * completed save; startSaver still skips a save of the same name already in flight.
     */
    private void saveIfChanged() {
        if (hasChangedSinceSave()) {
            startSaver(currentFileName, currentCache);
        }
    }

    /**
     * Called only for a SAVED reply matching savingFileName.
     */
    private void markSaved() {
        lastSaveTime = savingChangeTime;
    }

    /**
     * Sent instead of starting a download when the item is already downloaded and its file exists;
     * FROM_URI and TO_PATH match the extras of the DOWNLOADED broadcast.
     */
    private void broadcastAlreadyInCache(String url, String path) {
        Intent intent = new Intent();
        intent.setAction("com.belnorex.bible.king.james.AudioCache.broadcast.ALREADY_IN_CACHE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.belnorex.bible.king.james.extra.FROM_URI", url);
        intent.putExtra("com.belnorex.bible.king.james.extra.TO_PATH", path);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Registers the current map under its name before saving, so the map is still found by name
     * after the service switches to another file.
     */
    private void persistCurrent() {
        registerCache(currentFileName, currentCache);
        saveCache(currentFileName);
    }

    /**
     * Strictly greater: both times start at 0, so nothing counts as changed until markChanged
     * runs.
     */
    private boolean hasChangedSinceSave() {
        return lastChangeTime > lastSaveTime;
    }

    /**
     * Channel id audio_cache matches the channel onCreate creates on API 26 and later. The
     * notification is ongoing and alerts only once, so progress updates refresh it silently.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if (notificationBuilder == null) {
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(NotificationCompat.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }
        return notificationBuilder;
    }
    
    private void removePending(String url) {
        if (pendingDownloads != null) {
            pendingDownloads.remove(url);
            if (pendingDownloads.isEmpty()) {
                pendingDownloads = null;
            }
        }
    }

    /**
     * Example: two startDownload calls raise the count to 2; the first result drops it to 1 and
     * the notification stays; the second drops it to 0, which starts a save if anything changed
     * and removes the notification with stopForeground(true). Resetting to 0 keeps a surplus call
     * from driving the count negative.
     */
    private void finishDownload() {
        activeDownloads--;
        if (activeDownloads <= 0) {
            activeDownloads = 0;
            saveIfChanged();
            stopForeground(true);
        }
    }

    /**
     * Keeps the text after the last '/', or after the last '\' only when there is no '/'.
     * Examples: "/a/b/c.mp3" gives "c.mp3", "x\y.mp3" gives "y.mp3", "c.mp3" is returned
     * unchanged, and null gives "".
     */
    private static String fileNameOf(String path) {
        if (path == null) {
            return "";
        }
        int slash = path.lastIndexOf('/');
        if (slash < 0) {
            slash = path.lastIndexOf('\\');
        }
        if (slash >= 0) {
            path = path.substring(slash + 1);
        }
        return path;
    }

    /**
     * Always saves currentCache, even when cacheFileName names another file, so SAVE_CACHE with an
     * explicit name writes the current map under that name.
     */
    private void saveCache(String cacheFileName) {
        startSaver(cacheFileName, currentCache);
    }

    /**
     * ArraySet keeps one entry per URL, so repeated calls for the same URL, as from startDownload
     * and a later DOWNLOADING broadcast, add no duplicates.
     */
    private void markPending(String url) {
        if (pendingDownloads == null) {
            pendingDownloads = new android.support.v4.util.ArraySet<>();
        }
        pendingDownloads.add(url);
    }

    /**
     * Starts AudioCacheLoader with startService, not as a foreground service. Skips a null or
     * empty name or a name already loading; loadingFileName stays set until the loader receiver
     * handles a reply for it.
     */
    final void loadFile(String cacheFileName) {
        if (cacheFileName == null || cacheFileName.length() <= 0 || cacheFileName.equals(loadingFileName)) {
            return;
        }
        Intent intent = new Intent(this, AudioCacheLoader.class);
        intent.putExtra("com.belnorex.bible.king.james.extra.FILENAME", cacheFileName);
        loadingFileName = cacheFileName;
        startService(intent);
        // A queued load of this name is now under way, so the queue is cleared.
        if (cacheFileName.equals(queuedFileName)) {
            queuedFileName = "";
        }
    }

    @Override
    public final void setItemSize(String url, int size) {
        if (currentCache != null) {
            currentCache.setItemSize(url, size);
        }
    }

    @Override
    public final void updateItem(String url, int size, CacheItem.CacheState status) {
        if (currentCache != null) {
            currentCache.updateItem(url, size, status);
        }
    }

    @Override
    public final void setItemStatus(String url, CacheItem.CacheState status) {
        if (currentCache != null) {
            currentCache.setItemStatus(url, status);
        }
    }

    /**
     * Sent when a downloaded file is ready at path, both for the current map and after
     * AudioCacheUpdater records a download in another file.
     */
    final void broadcastDownloaded(String url, String path) {
        Intent intent = new Intent();
        intent.setAction("com.belnorex.bible.king.james.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.belnorex.bible.king.james.extra.FROM_URI", url);
        intent.putExtra("com.belnorex.bible.king.james.extra.TO_PATH", path);
        localBroadcastManager.sendBroadcast(intent);
    }

    @Override
    public final void setItemFlag(String url, boolean isDownloaded) {
        if (currentCache != null) {
            currentCache.setItemFlag(url, isDownloaded);
        }
    }

    @Override
    public final boolean startDownload(final String url, boolean allowOverwriteExisting, boolean autoplay, PendingIntent autoplayIntent) {
        if (isPending(url)) {
            return true;
        }
        Notification notification = getNotificationBuilder()
                .setContentText("")
                .build();
        showForegroundNotification(notification);
        if (currentCache == null || url == null || url.length() <= 0) {
            finishDownload();
            return false;
        }
        // With overwrite disallowed, a downloaded item whose file still exists is set READY and
        // reported as ALREADY_IN_CACHE. If the file has gone, control falls through and the file
        // is downloaded again.
        if (!allowOverwriteExisting
                && currentCache.isDownloaded(url)) {
            final String path = currentCache.getFilePath(url);
            if (new File(path).exists()) {
                currentCache.setItemStatus(url, CacheItem.CacheState.READY);
                broadcastAlreadyInCache(url, path);
                finishDownload();
                return true;
            }
        }
        // Checked after the already-cached case, so cached files are still reported while caching
        // is disabled.
        if (!CacheSettings.isCacheEnabled()) {
            finishDownload();
            return false;
        }
        // The item becomes QUEUED before the request is sent; cancelDownload only acts on QUEUED
        // or DOWNLOADING items.
        currentCache.setItemStatus(url, CacheItem.CacheState.QUEUED);
        File cacheDirFile = new File(currentCache.getDirectory());
        // Creates the cache directory and any missing parents; an existing directory is left as it
        // is.
        cacheDirFile.mkdirs();
        // TO_PATH is read back through getFilePath after setItemPath stores the temporary path, so
        // the downloader is given whatever path the map now reports.
        String tempPath = currentCache.createTempPath(url);
        currentCache.setItemPath(url, tempPath);
        Intent intent = new Intent(this, FileDownloader.class);
        intent.putExtra("com.belnorex.bible.king.james.extra.FROM_URI", url);
        intent.putExtra("com.belnorex.bible.king.james.extra.TO_PATH", currentCache.getFilePath(url));
        intent.putExtra("com.belnorex.bible.king.james.extra.ACCEPT_HEADER", "audio/*");
        intent.putExtra("com.belnorex.bible.king.james.extra.AUTOPLAY", autoplay);
        // FileDownloaderReceiver reads AUDIO_CACHE_FILENAME from downloader broadcasts and
        // compares it with currentFileName to decide whether a result belongs to the current map.
        intent.putExtra("com.belnorex.bible.king.james.extra.AUDIO_CACHE_FILENAME", currentFileName);
        intent.putExtra("com.belnorex.bible.king.james.extra.TIMESTAMP", System.currentTimeMillis());
        if (autoplayIntent != null) {
            intent.putExtra("com.belnorex.bible.king.james.extra.AUTOPLAY_INTENT", autoplayIntent);
        }
        intent.putExtra("com.belnorex.bible.king.james.extra.OVERWRITE", false);
        ArrayList<String> unsupportedMimeTypes = new ArrayList<>();
        unsupportedMimeTypes.add("text/html");
        intent.putStringArrayListExtra("com.belnorex.bible.king.james.extra.UNACCEPTABLE_MIME_TYPES", unsupportedMimeTypes);
        startService(intent);
        // Marked pending after the request starts; until a CANCELLED, ERROR or DOWNLOADED result
        // or an updater reply removes it, further requests for this URL return true at once.
        markPending(url);
        return true;
    }

    @Override
    public final String getCacheDirectory() {
        if (currentCache != null) {
            return currentCache.getDirectory();
        }
        return "";
    }

    /**
     * Shared by deleteListener and the callback in deleteItem.
     */
    final void broadcastDeleted(String url, String path) {
        Intent intent = new Intent();
        intent.setAction("com.belnorex.bible.king.james.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.belnorex.bible.king.james.extra.FROM_URI", url);
        intent.putExtra("com.belnorex.bible.king.james.extra.TO_PATH", path);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Carries an empty FILE extra and no ERROR_MESSAGE, unlike broadcastErrorMessage.
     */
    final void broadcastError() {
        Intent intent = new Intent();
        intent.setAction("com.belnorex.bible.king.james.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.belnorex.bible.king.james.extra.FILE", "");
        localBroadcastManager.sendBroadcast(intent);
    }

    @Override
    public final void mergeAndDelete(String cacheFileName) {
        if (cacheFileName.length() <= 0 || isMarkedNotFound(this, cacheFileName) || cacheFileName.equals(currentFileName)) {
            return;
        }
        Intent intent = new Intent(this, AudioCacheLoader.class);
        intent.putExtra("com.belnorex.bible.king.james.extra.FILENAME", cacheFileName);
        intent.putExtra("com.belnorex.bible.king.james.extra.MERGE_AND_DELETE", true);
        startService(intent);
    }

    /**
     * Uses the same ERROR action as broadcastError, adding the message and putting the URI under
     * FILE.
     */
    final void broadcastErrorMessage(String uri, String errorMessage) {
        Intent intent = new Intent();
        intent.setAction("com.belnorex.bible.king.james.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.belnorex.bible.king.james.extra.ERROR_MESSAGE", errorMessage);
        intent.putExtra("com.belnorex.bible.king.james.extra.FILE", uri);
        localBroadcastManager.sendBroadcast(intent);
    }

    @Override
    public final void setCurrentFile(String cacheFileName) {
        if (cacheFileName.length() <= 0) {
            return;
        }
        if (currentCache != null) {
            if (cacheFileName.equals(currentFileName)) {
                return;
            }
            if (currentFileName == null || currentFileName.length() <= 0) {
                switchToFile(cacheFileName, true);
                return;
            } else {
                persistCurrent();
            }
        }
        // Also reached when currentCache is null; then nothing is saved and no merge is attempted.
        switchToFile(cacheFileName, false);
    }

    /**
     * False for a null key and whenever nothing is pending.
     */
    final boolean isPending(String key) {
        return pendingDownloads != null && key != null && pendingDownloads.contains(key);
    }

    @Override
    public final boolean download(String url) {
        return startDownload(url, false, false, null);
    }

    @Override
    public final void cancelDownload(final String url) {
        if (currentCache == null || url == null || url.length() <= 0) {
            return;
        }
        CacheItem.CacheState status = currentCache.getItemStatus(url);
        if (status == CacheItem.CacheState.QUEUED || status == CacheItem.CacheState.DOWNLOADING) {
            Intent intent = new Intent("com.belnorex.bible.king.james.FileDownloader.action.CANCEL", null, getApplicationContext(), FileDownloader.class);
            intent.putExtra("com.belnorex.bible.king.james.extra.FROM_URI", url);
            intent.putExtra("com.belnorex.bible.king.james.extra.TIMESTAMP", System.currentTimeMillis());
            intent.putExtra("com.belnorex.bible.king.james.extra.AUDIO_CACHE_FILENAME", currentFileName);
            startService(intent);
        }
    }

    @Override
    public final boolean deleteItem(final String url) {
        if (currentCache == null || url == null || url.length() <= 0
                || !CacheSettings.isCacheEnabled()
                || !currentCache.isDownloaded(url)) {
            return false;
        }
        final String path = currentCache.getFilePath(url);
        // An empty stored path returns true without changing the item.
        if (path != null && path.length() > 0) {
            if (new File(path).exists()) {
                FileDeleteTask fileDeleteTask = new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                    @Override
                    public void onDeleteResult(boolean deleteSucceeded) {
                        if (deleteSucceeded) {
                            currentCache.setItemFlag(url, false);
                            currentCache.setItemStatus(url, CacheItem.CacheState.READY);
                            broadcastDeleted(url, path);
                        } else {
                            broadcastErrorMessage(url, getString(R.string.unable_to_delete_file, path));
                        }
                    }
                });
                fileDeleteTask.execute(new String[]{path});
            } else {
                currentCache.setItemFlag(url, false);
                currentCache.setItemStatus(url, CacheItem.CacheState.READY);
            }
        }
        return true;
    }

    @Override
    public final CacheItem getItem(String url) {
        if (currentCache != null) {
            return currentCache.getItem(url);
        }
        return CacheItem.empty();
    }

    @Override
    public final boolean isAvailable(String url) {
        if (currentCache != null) {
            return currentCache.hasItem(url);
        }
        return false;
    }

    @Override
    public final boolean hasFile(String url) {
        if (currentCache != null) {
            return currentCache.isDownloaded(url);
        }
        return false;
    }

    @Override
    public final String getFilePath(String url) {
        if (currentCache != null) {
            return currentCache.getFilePath(url);
        }
        return "";
    }

    @Override
    public final String getTempPath(String baseUri) {
        if (currentCache != null) {
            return currentCache.getTempPath(baseUri);
        }
        return "";
    }

    /**
     * Sent after a plain LOADED for the current file and after a merge-and-delete load succeeds.
     */
    final void broadcastLoaded(String cacheFileName) {
        Intent intent = new Intent();
        intent.setAction("com.belnorex.bible.king.james.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.belnorex.bible.king.james.extra.FILENAME", cacheFileName);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Used for both saver and loader cancellations; receivers can tell them apart only by the file
     * name.
     */
    final void broadcastCancelled(String cacheFileName) {
        Intent intent = new Intent();
        intent.setAction("com.belnorex.bible.king.james.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.belnorex.bible.king.james.extra.FILENAME", cacheFileName);
        localBroadcastManager.sendBroadcast(intent);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<AudioCacheService>(this);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        return true;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        // Notification channels exist only on API 26 and later; this one is low importance, hidden
        // on the lock screen, and shows no badge, lights or vibration.
        if (Build.VERSION.SDK_INT >= 26) {
            NotificationChannel notificationChannel = new NotificationChannel("audio_cache", getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW);
            notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            notificationChannel.setShowBadge(false);
            notificationChannel.enableLights(false);
            notificationChannel.enableVibration(false);
            notificationManager.createNotificationChannel(notificationChannel);
        }
        // The field initializer already made a map, but its statusListener could not be attached
        // there, so it is attached here.
        if (currentCache == null || currentCache == AudioCacheMap.EMPTY) {
            currentCache = new AudioCacheMap(DEFAULT_CACHE_SIZE, deleteListener);
        }
        currentCache.statusListener = statusChangeListener;
        // Each receiver is registered only while its field is null; onDestroy unregisters it and
        // sets the field back to null.
        if (downloaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.belnorex.bible.king.james.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.belnorex.bible.king.james.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("com.belnorex.bible.king.james.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.belnorex.bible.king.james.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.belnorex.bible.king.james.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null) {
                localBroadcastManager.registerReceiver(downloaderReceiver, filter);
            }
        }
        if (saverReceiver == null) {
            IntentFilter filter = new IntentFilter("com.belnorex.bible.king.james.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("com.belnorex.bible.king.james.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("com.belnorex.bible.king.james.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                localBroadcastManager.registerReceiver(saverReceiver, filter);
                // The empty string never matches a real name, since startSaver and loadFile reject
                // empty names; the loading name is reset the same way below.
                savingFileName = "";
            }
        }
        if (loaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.belnorex.bible.king.james.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("com.belnorex.bible.king.james.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            filter.addAction("com.belnorex.bible.king.james.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("com.belnorex.bible.king.james.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                localBroadcastManager.registerReceiver(loaderReceiver, filter);
                loadingFileName = "";
            }
        }
        if (updaterReceiver == null) {
            IntentFilter filter = new IntentFilter("com.belnorex.bible.king.james.AudioCacheUpdater.broadcast.SAVED");
            filter.addAction("com.belnorex.bible.king.james.AudioCacheUpdater.broadcast.CANCELLED");
            filter.addAction("com.belnorex.bible.king.james.AudioCacheUpdater.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null) {
                localBroadcastManager.registerReceiver(updaterReceiver, filter);
            }
        }
    }

    @Override
    public void onDestroy() {
        if (downloaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null) {
            localBroadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFileName = "";
        }
        if (loaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFileName = "";
        }
        if (updaterReceiver != null) {
            localBroadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }
        // A final save is started with the current map before it is released; the saver receiver
        // is already unregistered, so this instance does not handle its SAVED reply.
        saveIfChanged();
        // Listeners are detached because the map may stay in the static registry after the service
        // is gone.
        if (currentCache != null) {
            currentCache.statusListener = null;
            currentCache.deleteListener = null;
        }
        currentCache = null;
        super.onDestroy();
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent.getAction();
        if (action.equals("com.belnorex.bible.king.james.AudioCache.action.START")) {
            // Nothing to do.
        } else if (action.equals("com.belnorex.bible.king.james.AudioCache.action.SAVE_CACHE")) {
            // With no FILENAME extra the current file name is used, and saveCache writes the
            // current map under the chosen name. ONLY_IF_CHANGED skips the save when nothing
            // changed since the last completed save; if both names are empty, startSaver ignores
            // the request.
            String fileName = intent.getStringExtra("com.belnorex.bible.king.james.extra.FILENAME");
            if ((fileName == null || fileName.length() == 0)
                    && currentFileName != null && currentFileName.length() > 0) {
                fileName = currentFileName;
            }
            boolean onlyIfChanged = intent.getBooleanExtra("com.belnorex.bible.king.james.extra.ONLY_IF_CHANGED", false);
            if ((!onlyIfChanged || hasChangedSinceSave())) {
                saveCache(fileName);
            }
        } else if (action.equals("com.belnorex.bible.king.james.AudioCache.action.LOAD_CACHE")) {
            // Loads the named or current file; loadFile ignores an empty name or one already
            // loading, and the loader receiver applies a plain LOADED only if that name is still
            // current.
            String fileName = intent.getStringExtra("com.belnorex.bible.king.james.extra.FILENAME");
            if ((fileName == null || fileName.length() == 0)
                    && currentFileName != null && currentFileName.length() > 0) {
                fileName = currentFileName;
            }
            loadFile(fileName);
        } else if (action.equals("com.belnorex.bible.king.james.AudioCache.action.SET_ITEM")) {
            // Nothing to do.
        } else if (action.equals("com.belnorex.bible.king.james.AudioCache.action.DOWNLOAD")) {
            // Extras mirror startDownload's parameters; a missing FROM_URI makes startDownload
            // show and then drop the notification and return false.
            String fromUri = intent.getStringExtra("com.belnorex.bible.king.james.extra.FROM_URI");
            boolean overwrite = intent.getBooleanExtra("com.belnorex.bible.king.james.extra.OVERWRITE", false);
            boolean autoplay = intent.getBooleanExtra("com.belnorex.bible.king.james.extra.AUTOPLAY", false);
            PendingIntent autoplayIntent = intent.getParcelableExtra("com.belnorex.bible.king.james.extra.AUTOPLAY_INTENT");
            startDownload(fromUri, overwrite, autoplay, autoplayIntent);
        } else if (action.equals("com.belnorex.bible.king.james.AudioCache.action.DELETE")) {
            String uri = intent.getStringExtra("com.belnorex.bible.king.james.extra.FROM_URI");
            deleteItem(uri);
        }
        return START_NOT_STICKY;
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    /**
     * Attached to every map this service makes current. Each status change marks the service
     * changed, so the next saveIfChanged writes the map; then it broadcasts STATUS_CHANGE with the
     * enum name and the URL under FILE, and finally calls the outside listener if one is set.
     */
    private TrackInfoLoader.StatusListener statusChangeListener = new TrackInfoLoader.StatusListener() {
        @Override
        public void onStatusChanged(String url, CacheItem.CacheState status) {
            markChanged();
            Intent intent = new Intent();
            intent.setAction("com.belnorex.bible.king.james.AudioCache.broadcast.STATUS_CHANGE");
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra("com.belnorex.bible.king.james.extra.STATUS", status.name());
            intent.putExtra("com.belnorex.bible.king.james.extra.FILE", url);
            localBroadcastManager.sendBroadcast(intent);
            if (AudioCacheService.this.statusListener != null) {
                AudioCacheService.this.statusListener.onStatusChanged(url, status);
            }
        }
    };

    /**
     * Handles the downloader's five broadcast actions. An event is applied to the current map when
     * its AUDIO_CACHE_FILENAME equals currentFileName or the current map already has the URL. A
     * null or empty FROM_URI is ignored for every action.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        public FileDownloaderReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String cacheFileName = intent.getStringExtra("com.belnorex.bible.king.james.extra.AUDIO_CACHE_FILENAME");
            // A null file name never matches, so such events depend on currentCache.hasItem alone.
            boolean belongsToCurrentCache = cacheFileName != null && cacheFileName.equals(currentFileName);
            // DOWNLOADING also marks the URL pending, so a download not started by startDownload
            // in this instance still blocks repeat requests until its result removes it.
            if (("com.belnorex.bible.king.james.FileDownloader.broadcast.DOWNLOADING".equals(action))) {
                final String uri = intent.getStringExtra("com.belnorex.bible.king.james.extra.FROM_URI");
                if (uri != null && uri.length() > 0
                        && (belongsToCurrentCache || currentCache.hasItem(uri))) {
                    String path = intent.getStringExtra("com.belnorex.bible.king.james.extra.TO_PATH");
                    currentCache.setItemStatus(uri, CacheItem.CacheState.DOWNLOADING);
                    markPending(uri);
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction("com.belnorex.bible.king.james.AudioCache.broadcast.DOWNLOADING");
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcastIntent.putExtra("com.belnorex.bible.king.james.extra.FROM_URI", uri);
                    broadcastIntent.putExtra("com.belnorex.bible.king.james.extra.TO_PATH", path);
                    localBroadcastManager.sendBroadcast(broadcastIntent);
                }
            }
            // DOWNLOADED may run both branches below: for a non-current file whose URL is also in
            // the current map, the current map is updated and the download is also sent to
            // AudioCacheUpdater for its own file.
            if (("com.belnorex.bible.king.james.FileDownloader.broadcast.DOWNLOADED".equals(action))) {
                final String uri = intent.getStringExtra("com.belnorex.bible.king.james.extra.FROM_URI");
                if (uri != null && uri.length() > 0) {
                    if (belongsToCurrentCache || currentCache.hasItem(uri)) {
                        String path = intent.getStringExtra("com.belnorex.bible.king.james.extra.TO_PATH");
                        currentCache.setItemFlag(uri, true);
                        currentCache.setItemStatus(uri, CacheItem.CacheState.DOWNLOADED);
                        boolean autoplay = intent.getBooleanExtra("com.belnorex.bible.king.james.extra.AUTOPLAY", false);
                        // The autoplay PendingIntent is fired here for the current map; a
                        // PendingIntent that was cancelled is ignored.
                        if (autoplay) {
                            PendingIntent pi = intent.getParcelableExtra("com.belnorex.bible.king.james.extra.AUTOPLAY_INTENT");
                            if (pi != null) {
                                try {
                                    pi.send();
                                } catch (PendingIntent.CanceledException e) {
                                }
                            }
                        }
                        // Read before removePending, which would make isPending false. Example:
                        // URL u started under "a", current file now "b" and b's map has u:
                        // belongsToCurrentCache is false but isPending(u) is true, so
                        // finishDownload still balances the count from startDownload.
                        boolean ownsNotification = belongsToCurrentCache || isPending(uri);
                        removePending(uri);
                        AudioCacheService.this.broadcastDownloaded(uri, path);
                        if (ownsNotification) {
                            finishDownload();
                        }
                    }
                    // The updater records the download in the named file; its SAVED reply is
                    // handled by AudioCacheUpdaterReceiver.
                    if (!belongsToCurrentCache) {
                        String path = intent.getStringExtra("com.belnorex.bible.king.james.extra.TO_PATH");
                        AudioCacheService.this.updateDownloaded(cacheFileName, uri, path, intent);
                    }
                }
            }
            // PROGRESS refreshes the foreground notification in place under the same id, with the
            // bare file name of TO_PATH as text. The long byte counts are cast to int, which keeps
            // only the low 32 bits, so counts above 2147483647 wrap.
            if ("com.belnorex.bible.king.james.FileDownloader.broadcast.PROGRESS".equals(action)) {
                final String uri = intent.getStringExtra("com.belnorex.bible.king.james.extra.FROM_URI");
                if (uri != null && uri.length() > 0
                        && (belongsToCurrentCache || currentCache.hasItem(uri))) {
                    long bytesWritten = intent.getLongExtra("com.belnorex.bible.king.james.extra.PROGRESS_BYTES", 0);
                    long totalBytes = intent.getLongExtra("com.belnorex.bible.king.james.extra.TOTAL_BYTES", 0);
                    String path = intent.getStringExtra("com.belnorex.bible.king.james.extra.TO_PATH");
                    String fileName = path != null ? fileNameOf(path) : "";
                    Notification notification = AudioCacheService.this.getNotificationBuilder()
                            .setContentText(fileName)
                            .setProgress((int) totalBytes, (int) bytesWritten, false)
                            .build();
                    notificationManager.notify(R.id.audio_download_notification, notification);
                }
            }
            
            // Sets CANCELLED; the pending entry and foreground count are released when the event
            // belongs to the current file or the URL is pending here.
            if (("com.belnorex.bible.king.james.FileDownloader.broadcast.CANCELLED".equals(action))) {
                final String uri = intent.getStringExtra("com.belnorex.bible.king.james.extra.FROM_URI");
                if (uri != null && uri.length() > 0
                        && (belongsToCurrentCache || currentCache.hasItem(uri))) {
                    currentCache.setItemStatus(uri, CacheItem.CacheState.CANCELLED);
                    if (belongsToCurrentCache || isPending(uri)) {
                        removePending(uri);
                        finishDownload();
                    }
                }
            }
            // A non-empty ERROR_MESSAGE is rebroadcast under FILE in the AudioCache ERROR action;
            // without one, broadcastError sends the empty form. The release rule is the same as
            // for CANCELLED.
            if (("com.belnorex.bible.king.james.FileDownloader.broadcast.ERROR".equals(action))) {
                final String uri = intent.getStringExtra("com.belnorex.bible.king.james.extra.FROM_URI");
                if (uri != null && uri.length() > 0
                        && (belongsToCurrentCache || currentCache.hasItem(uri))) {
                    currentCache.setItemStatus(uri, CacheItem.CacheState.ERROR);
                    String errorMessage = intent.getStringExtra("com.belnorex.bible.king.james.extra.ERROR_MESSAGE");
                    if (errorMessage != null && errorMessage.length() > 0) {
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction("com.belnorex.bible.king.james.AudioCache.broadcast.ERROR");
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        broadcastIntent.putExtra("com.belnorex.bible.king.james.extra.FILE", errorMessage);
                        localBroadcastManager.sendBroadcast(broadcastIntent);
                    } else {
                        AudioCacheService.this.broadcastError();
                    }
                    if (belongsToCurrentCache || isPending(uri)) {
                        removePending(uri);
                        finishDownload();
                    }
                }
            }
        }
    }

    /**
     * Only replies whose FILENAME equals savingFileName are handled, so replies for an older save
     * are ignored. SAVED, CANCELLED and ERROR each clear savingFileName, which allows the next
     * save, and start a queued load.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        public AudioCacheSaverReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (("com.belnorex.bible.king.james.AudioCacheSaver.broadcast.SAVED".equals(action))) {
                String cacheFileName = intent.getStringExtra("com.belnorex.bible.king.james.extra.FILENAME");
                if (cacheFileName != null
                        && cacheFileName.equals(savingFileName)) {
                    // Only SAVED advances lastSaveTime; after CANCELLED or ERROR
                    // hasChangedSinceSave stays true, so the next saveIfChanged tries again.
                    AudioCacheService.this.markSaved();
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction("com.belnorex.bible.king.james.AudioCache.broadcast.SAVED");
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcastIntent.putExtra("com.belnorex.bible.king.james.extra.FILENAME", cacheFileName);
                    localBroadcastManager.sendBroadcast(broadcastIntent);
                    savingFileName = "";
                    // loadFile clears queuedFileName itself when it starts that name; the
                    // assignment after it also clears it when loadFile skips a name already
                    // loading.
                    if (queuedFileName != null && queuedFileName.length() > 0) {
                        AudioCacheService.this.loadFile(queuedFileName);
                        queuedFileName = "";
                    }
                }
            } else if (("com.belnorex.bible.king.james.AudioCacheSaver.broadcast.CANCELLED".equals(action))) {
                String cacheFileName = intent.getStringExtra("com.belnorex.bible.king.james.extra.FILENAME");
                if (cacheFileName != null && cacheFileName.equals(savingFileName)) {
                    broadcastCancelled(cacheFileName);
                    savingFileName = "";
                    if (queuedFileName != null && queuedFileName.length() > 0) {
                        AudioCacheService.this.loadFile(queuedFileName);
                        queuedFileName = "";
                    }
                }
            } else if (("com.belnorex.bible.king.james.AudioCacheSaver.broadcast.ERROR".equals(action))) {
                String cacheFileName = intent.getStringExtra("com.belnorex.bible.king.james.extra.FILENAME");
                if (cacheFileName != null && cacheFileName.equals(savingFileName)) {
                    AudioCacheService.this.broadcastError();
                    savingFileName = "";
                    if (queuedFileName != null && queuedFileName.length() > 0) {
                        AudioCacheService.this.loadFile(queuedFileName);
                        queuedFileName = "";
                    }
                }
            }
        }
    }

    /**
     * Plain loads are handled only for the name still current (LOADED) or still loading (the other
     * actions); merge-and-delete loads go to mergeAndRemove or markNotFound.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        public AudioCacheLoaderReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (("com.belnorex.bible.king.james.AudioCacheLoader.broadcast.LOADED".equals(action))) {
                String cacheFileName = intent.getStringExtra("com.belnorex.bible.king.james.extra.FILENAME");
                if (cacheFileName != null && cacheFileName.length() > 0) {
                    boolean mergeAndDelete = intent.getBooleanExtra("com.belnorex.bible.king.james.extra.MERGE_AND_DELETE", false);
                    if (mergeAndDelete) {
                        // mergeAndRemove returns false for the current file or an unregistered
                        // name; then nothing is marked changed or broadcast.
                        boolean deleted = mergeAndRemove(cacheFileName);
                        if (deleted) {
                            AudioCacheService.this.markChanged();
                            AudioCacheService.this.broadcastLoaded(cacheFileName);
                        }
                    } else if (cacheFileName.equals(currentFileName)) {
                        // With merge set, the map used while loading is folded into a different
                        // registered map if the registry now holds one. loadingFileName is cleared
                        // only afterwards, so if no map is registered the reload started by
                        // switchToFile is skipped as a duplicate.
                        AudioCacheService.this.switchToFile(cacheFileName, true);
                        if (cacheFileName.equals(queuedFileName)) {
                            queuedFileName = "";
                        }
                        // The loaded or merged contents count as a change, so they are written
                        // back on the next saveIfChanged.
                        AudioCacheService.this.markChanged();
                        AudioCacheService.this.broadcastLoaded(cacheFileName);
                        loadingFileName = "";
                    }
                }
            } else if (("com.belnorex.bible.king.james.AudioCacheLoader.broadcast.CANCELLED".equals(action))) {
                String cacheFileName = intent.getStringExtra("com.belnorex.bible.king.james.extra.FILENAME");
                if (cacheFileName != null && cacheFileName.equals(loadingFileName)) {
                    AudioCacheService.this.broadcastCancelled(cacheFileName);
                    loadingFileName = "";
                }
            } else if (("com.belnorex.bible.king.james.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action))) {
                String cacheFileName = intent.getStringExtra("com.belnorex.bible.king.james.extra.FILENAME");
                boolean mergeAndDelete = intent.getBooleanExtra("com.belnorex.bible.king.james.extra.MERGE_AND_DELETE", false);
                // A missing file from a merge-and-delete load is marked not found, so
                // mergeAndDelete skips that name from then on.
                if (mergeAndDelete) {
                    AudioCacheService.markNotFound(AudioCacheService.this, cacheFileName);
                } else if (cacheFileName != null && cacheFileName.equals(loadingFileName)) {
                    AudioCacheService.this.broadcastError();
                    loadingFileName = "";
                }
            } else if (("com.belnorex.bible.king.james.AudioCacheLoader.broadcast.ERROR".equals(action))) {
                String cacheFileName = intent.getStringExtra("com.belnorex.bible.king.james.extra.FILENAME");
                boolean mergeAndDelete = intent.getBooleanExtra("com.belnorex.bible.king.james.extra.MERGE_AND_DELETE", false);
                // Errors from merge-and-delete loads are dropped without a broadcast.
                if (!mergeAndDelete && cacheFileName != null && cacheFileName.equals(loadingFileName)) {
                    AudioCacheService.this.broadcastError();
                    loadingFileName = "";
                }
            }
        }
    }

    /**
     * Replies from AudioCacheUpdater carry the URL under KEY and the path under PATH. Example: u
     * is started while "a" is current, then the service switches to "b" whose map lacks u; the
     * DOWNLOADED event skips the current-map branch and leaves u pending, so this SAVED reply is
     * what removes u and calls finishDownload.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        public AudioCacheUpdaterReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (("com.belnorex.bible.king.james.AudioCacheUpdater.broadcast.SAVED".equals(action))) {
                String uri = intent.getStringExtra("com.belnorex.bible.king.james.extra.KEY");
                if (uri != null && uri.length() > 0) {
                    String path = intent.getStringExtra("com.belnorex.bible.king.james.extra.PATH");
                    boolean autoplay = intent.getBooleanExtra("com.belnorex.bible.king.james.extra.AUTOPLAY", false);
                    if (autoplay) {
                        PendingIntent pi = intent.getParcelableExtra("com.belnorex.bible.king.james.extra.AUTOPLAY_INTENT");
                        if (pi != null) {
                            try {
                                pi.send();
                            } catch (PendingIntent.CanceledException e) {
                            }
                        }
                    }
                    // DOWNLOADED is broadcast in both branches; only a pending URL also releases a
                    // foreground count.
                    if (AudioCacheService.this.isPending(uri)) {
                        AudioCacheService.this.removePending(uri);
                        AudioCacheService.this.broadcastDownloaded(uri, path);
                        AudioCacheService.this.finishDownload();
                    } else {
                        AudioCacheService.this.broadcastDownloaded(uri, path);
                    }
                }
            } else if (("com.belnorex.bible.king.james.AudioCacheUpdater.broadcast.CANCELLED".equals(action))) {
                // CANCELLED and ERROR send no broadcast; they only release a pending URL and its
                // foreground count.
                String uri = intent.getStringExtra("com.belnorex.bible.king.james.extra.KEY");
                if (uri != null && uri.length() > 0) {
                    if (AudioCacheService.this.isPending(uri)) {
                        AudioCacheService.this.removePending(uri);
                        AudioCacheService.this.finishDownload();
                    }
                }
            } else if (("com.belnorex.bible.king.james.AudioCacheUpdater.broadcast.ERROR".equals(action))) {
                String uri = intent.getStringExtra("com.belnorex.bible.king.james.extra.KEY");
                if (uri != null && uri.length() > 0) {
                    if (AudioCacheService.this.isPending(uri)) {
                        AudioCacheService.this.removePending(uri);
                        AudioCacheService.this.finishDownload();
                    }
                }
            }
        }
    }

}
