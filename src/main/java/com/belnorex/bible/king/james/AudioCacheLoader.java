/*
 * Loads a saved cache map on a worker thread and reports how that went by local broadcast.
 * onHandleIntent checks that the named file exists in the files folder, parses it through readFile
 * and hands the new map to AudioCacheService.registerCache. The action of the reply ends in the
 * result word, so a receiver filters on the full action name. AudioCacheUpdater also calls
 * readFile directly, and readFile reads exactly what AudioCacheSaver.writeFile writes.
 */
package com.belnorex.bible.king.james;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Reads a cache file from the app's files folder into a new cache map, registers it under the
 * file's name (AudioCacheService.registerCache) and answers LOADED, FILE_NOT_FOUND or ERROR, each
 * with the FILENAME and MERGE_AND_DELETE extras of its request.
 */
public class AudioCacheLoader extends IntentService {

    static final String EXTRA_FILENAME = "com.belnorex.bible.king.james.extra.FILENAME";
    static final String EXTRA_MERGE_AND_DELETE = "com.belnorex.bible.king.james.extra.MERGE_AND_DELETE";

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String fileName = intent.getStringExtra(EXTRA_FILENAME);
        String result = "LOADED";
        // A missing or empty name, or a name with no file behind it, is not an error: it answers
        // FILE_NOT_FOUND and registers nothing.
        if (fileName == null || fileName.length() <= 0 || !getFileStreamPath(fileName).exists()) {
            result = "FILE_NOT_FOUND";
        } else {
            try {
                AudioCacheService.registerCache(fileName, readFile(this, fileName));
            } catch (IOException | JSONException | IllegalArgumentException e) {
                e.printStackTrace();
                result = "ERROR";
            }
        }
        Intent broadcast = new Intent("com.belnorex.bible.king.james.AudioCacheLoader.broadcast." + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_FILENAME, fileName);
        // The merge flag is not used here; it is echoed so that the receiver of the reply knows
        // what to do with the loaded map.
        broadcast.putExtra(EXTRA_MERGE_AND_DELETE, intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false));
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }

    /**
     * The map that AudioCacheSaver.writeFile wrote to the file.
     */
    static AudioCacheMap readFile(Context context, String fileName) throws IOException, JSONException {
        File file = context.getFileStreamPath(fileName);
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        InputStream in = new FileInputStream(file);
        try {
            byte[] buffer = new byte[8192];
            int count;
            while ((count = in.read(buffer)) != -1) {
                bytes.write(buffer, 0, count);
            }
        } finally {
            in.close();
        }
        // The size limit is the current default, not one kept in the file. A file with more items
        // keeps only the last ones of its array, which itemsToJson writes least recently used
        // first, and the files of the dropped items are deleted.
        return AudioCacheMap.fromJson(new JSONObject(bytes.toString("UTF-8")), AudioCacheService.getDefaultCacheSize());
    }
}
