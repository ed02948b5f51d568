/*
 * Saves one in-memory cache map on a worker thread. onHandleIntent looks up the map by file name,
 * and writeFile turns it into JSON with AudioCacheMap.toJson. It writes the JSON to a sibling file
 * ending in ".new" and then renames that over the real file. The reply's action ends in the result
 * word. AudioCacheUpdater reuses writeFile.
 */
package com.belnorex.bible.king.james;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * Writes the cache map registered under a cache file's name (AudioCacheService.getCache) to that
 * file in the app's files folder, and answers SAVED, CANCELLED (no map to save) or ERROR.
 * AudioCacheService starts it as a foreground service.
 */
public class AudioCacheSaver extends IntentService {

    static final String EXTRA_FILENAME = "com.belnorex.bible.king.james.extra.FILENAME";

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // From API 26, a service started as a foreground service must call startForeground soon
        // after it starts, or the system stops it.
        if (Build.VERSION.SDK_INT >= 26) {
            startForeground(R.id.audio_cache_save_notification, new NotificationCompat.Builder(this, "audio_cache")
                    .setContentTitle(getString(R.string.status_updating_cache))
                    .setSmallIcon(android.R.drawable.stat_sys_download_done)
                    .build());
        }
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String fileName = intent.getStringExtra(EXTRA_FILENAME);
        AudioCacheMap cacheMap = AudioCacheService.getCache(fileName);
        String result = "SAVED";
        // No registered map means there is nothing to write, and that is not treated as an error.
        if (cacheMap == null) {
            result = "CANCELLED";
        } else {
            try {
                writeFile(this, fileName, cacheMap);
            } catch (IOException e) {
                e.printStackTrace();
                result = "ERROR";
            }
        }
        Intent broadcast = new Intent("com.belnorex.bible.king.james.AudioCacheSaver.broadcast." + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_FILENAME, fileName);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }

    /**
     * Writes the map as JSON to a new copy of the file, which then replaces the old one.
     */
    static void writeFile(Context context, String fileName, AudioCacheMap cacheMap) throws IOException {
        File file = context.getFileStreamPath(fileName);
        File newFile = new File(file.getPath() + ".new");
        OutputStream out = new FileOutputStream(newFile);
        try {
            // The map's lock is held only inside toJson, so the text written is one consistent
            // snapshot even while other threads update the map.
            out.write(cacheMap.toJson().toString().getBytes("UTF-8"));
        } finally {
            out.close();
        }
        // Until this rename the old file is untouched, so a failed write leaves the previous cache
        // readable. On failure the partial new copy is removed and the caller gets an IOException.
        if (!newFile.renameTo(file)) {
            newFile.delete();
            throw new IOException("Unable to write " + file);
        }
    }
}
