/*
 * Marks one download as finished in a cache map that may exist only on disk. The map comes from
 * AudioCacheService's registry, else from its file through AudioCacheLoader.readFile, else a new
 * empty one. The item is flagged, given its file name and its state, and the whole map is written
 * back with AudioCacheSaver.writeFile.
 */
package com.belnorex.bible.king.james;

import android.app.IntentService;
import android.content.Intent;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONException;

import java.io.IOException;

/**
 * Records a finished download in a cache file that is not the current one (SET_DOWNLOADED): the
 * item of KEY in the map of AUDIO_CACHE_FILENAME becomes DOWNLOADED with its file at PATH, and the
 * file is written. It answers SAVED or ERROR with its request's extras (AUTOPLAY and
 * AUTOPLAY_INTENT among them). AudioCacheService starts it as a foreground service.
 */
public class AudioCacheUpdater extends IntentService {

    static final String ACTION_SET_DOWNLOADED = "com.belnorex.bible.king.james.AudioCacheUpdater.action.SET_DOWNLOADED";
    static final String EXTRA_AUDIO_CACHE_FILENAME = "com.belnorex.bible.king.james.extra.AUDIO_CACHE_FILENAME";
    static final String EXTRA_KEY = "com.belnorex.bible.king.james.extra.KEY";
    static final String EXTRA_PATH = "com.belnorex.bible.king.james.extra.PATH";

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        if (Build.VERSION.SDK_INT >= 26) {
            startForeground(R.id.audio_cache_update_notification, new NotificationCompat.Builder(this, "audio_cache")
                    .setContentTitle(getString(R.string.status_updating_cache))
                    .setSmallIcon(android.R.drawable.stat_sys_download_done)
                    .build());
        }
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // An intent with any other action is dropped without a reply.
        if (!ACTION_SET_DOWNLOADED.equals(intent.getAction())) {
            return;
        }
        String fileName = intent.getStringExtra(EXTRA_AUDIO_CACHE_FILENAME);
        String key = intent.getStringExtra(EXTRA_KEY);
        String result = "SAVED";
        try {
            // A map still held in memory is updated too, since it is used instead of the file
            // when its name becomes current again.
            AudioCacheMap cacheMap = AudioCacheService.getCache(fileName);
            if (cacheMap == null) {
                // A map made here has the default size and no listeners, so any eviction it causes
                // deletes files without telling anyone.
                cacheMap = getFileStreamPath(fileName).exists()
                        ? AudioCacheLoader.readFile(this, fileName)
                        : new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), null);
            }
            // The first setter creates the item if it is absent. The status goes last, so a status
            // listener on a registered map sees the flag and the path already set.
            cacheMap.setItemFlag(key, true);
            cacheMap.setItemPath(key, intent.getStringExtra(EXTRA_PATH));
            cacheMap.setItemStatus(key, CacheItem.CacheState.DOWNLOADED);
            AudioCacheSaver.writeFile(this, fileName, cacheMap);
        } catch (IOException | JSONException | IllegalArgumentException e) {
            e.printStackTrace();
            result = "ERROR";
        }
        Intent broadcast = new Intent("com.belnorex.bible.king.james.AudioCacheUpdater.broadcast." + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        // putExtras copies every extra of the request, not only the file name and key, so the
        // receiver gets back whatever it sent.
        broadcast.putExtras(intent);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
