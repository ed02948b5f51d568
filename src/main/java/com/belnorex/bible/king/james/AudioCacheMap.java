/*
 * Keeps the per-file record of downloaded tracks in an access-ordered LinkedHashMap trimmed to
 * maxSize. Every setter goes through obtainItem, which creates the item on first touch and evicts
 * the least recently used entries along with their files. Reads through getItem also count as
 * uses. toJson and fromJson turn the items into the JSON array that AudioCacheSaver and
 * AudioCacheLoader write and read, and mergeFrom copies one map into another through that same
 * array.
 */
package com.belnorex.bible.king.james;

import android.webkit.URLUtil;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The cache items of one cache file, keyed by track URI, and the folder that holds their
 * downloaded files. It holds at most maxSize items; the one least recently used goes first, and
 * its file is deleted with it. The map is read by the saver on a worker thread, so each access
 * is synchronized.
 */
public class AudioCacheMap {

    /**
     * Told of each file the map deletes when it drops an item.
     */
    public interface DeleteListener {
        void onFileDeleted(String uri, String path, boolean deleted);
    }

    /**
     * With maxSize 0, obtainItem refuses every URI, so the setters change nothing on EMPTY and it
     * stays empty.
     */
    public static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

    private final int maxSize;
    private final LinkedHashMap<String, CacheItem> items;
    DeleteListener deleteListener;
    TrackInfoLoader.StatusListener statusListener;

    public AudioCacheMap(int maxSize, DeleteListener deleteListener) {
        this.maxSize = maxSize;
        this.deleteListener = deleteListener;
        // The third argument turns on access order: each get or put moves the entry to the end, so
        // iteration starts at the least recently used item. For example, with maxSize 2, put A,
        // put B and then get A leave the order B, A, and putting C evicts B.
        this.items = new LinkedHashMap<>(16, 0.75f, true);
    }

    /**
     * The "audio" folder in the app's cache folder: Android points java.io.tmpdir at the cache
     * folder when it starts the app's process.
     */
    public String getDirectory() {
        return new File(System.getProperty("java.io.tmpdir"), "audio").getPath();
    }

    public synchronized boolean hasItem(String url) {
        return url != null && items.containsKey(url);
    }

    /**
     * The item of url, or CacheItem.empty() when there is none, never null.
     */
    public synchronized CacheItem getItem(String url) {
        // items.get counts as a use and moves the item to the far end from eviction; hasItem's
        // containsKey does not.
        CacheItem item = url != null ? items.get(url) : null;
        return item != null ? item : CacheItem.empty();
    }

    public synchronized CacheItem.CacheState getItemStatus(String url) {
        return getItem(url).state;
    }

    public synchronized boolean isDownloaded(String url) {
        return getItem(url).cached;
    }

    public synchronized void setItemSize(String url, int size) {
        // Writing to an unknown URI creates its item, which can evict the least recently used one;
        // a null or empty URI, or a map with maxSize 0, is ignored.
        CacheItem item = obtainItem(url);
        if (item != null) {
            item.size = size;
        }
    }

    public synchronized void setItemFlag(String url, boolean isDownloaded) {
        CacheItem item = obtainItem(url);
        if (item != null) {
            item.cached = isDownloaded;
        }
    }

    public synchronized void setItemPath(String url, String path) {
        CacheItem item = obtainItem(url);
        if (item != null) {
            // Only the last path segment is kept, and getFilePath joins it back onto getDirectory.
            // A null path stores "", for which getFilePath answers "".
            item.fileName = path != null ? new File(path).getName() : "";
        }
    }

    public void setItemStatus(String url, CacheItem.CacheState status) {
        TrackInfoLoader.StatusListener listener;
        synchronized (this) {
            CacheItem item = obtainItem(url);
            if (item == null || item.state == status) {
                return;
            }
            item.state = status;
            // The listener is copied under the lock and called after the lock is released, so its
            // code never runs while holding the map's monitor.
            listener = statusListener;
        }
        if (listener != null) {
            listener.onStatusChanged(url, status);
        }
    }

    public void updateItem(String url, int size, CacheItem.CacheState status) {
        setItemSize(url, size);
        setItemStatus(url, status);
    }

    /**
     * The full path of a URI's file, or of a file name in the cache folder. A URI whose item has
     * no file gives "".
     */
    public synchronized String getFilePath(String urlOrFileName) {
        if (urlOrFileName == null || urlOrFileName.length() <= 0) {
            return "";
        }
        String name = urlOrFileName;
        // A string that is not a key is taken as a file name: getFilePath("x.mp3") gives the audio
        // folder joined with "x.mp3".
        CacheItem item = items.get(urlOrFileName);
        if (item != null) {
            name = item.fileName;
            if (name == null || name.length() <= 0) {
                return "";
            }
        }
        return new File(getDirectory(), name).getPath();
    }

    /**
     * A path in the cache folder for a new download of url: the name the URL suggests, after a
     * prefix that no file in the folder has yet.
     */
    public String createTempPath(String url) {
        String name = URLUtil.guessFileName(url, null, null);
        long stamp = System.currentTimeMillis();
        File file;
        // Each pass raises the stamp by one, so if "1a_track.mp3" exists the next try is
        // "1b_track.mp3". The first free name is returned, but no file is created.
        do {
            file = new File(getDirectory(), Long.toHexString(stamp++) + "_" + name);
        } while (file.exists());
        return file.getPath();
    }

    /**
     * The path a cache file's new copy is written to before it replaces the old one.
     */
    public String getTempPath(String baseUri) {
        return new File(getDirectory(), baseUri + ".tmp").getPath();
    }

    /**
     * Folds other's items into this map; where both hold a URI, other's item wins.
     */
    public void mergeFrom(AudioCacheMap other) {
        JSONArray copy;
        // The other map is read under its own lock, and this map is then written under its own
        // lock, one after the other, so the two locks are never held together.
        synchronized (other) {
            copy = other.itemsToJson();
        }
        synchronized (this) {
            putItems(copy);
        }
    }

    public synchronized JSONObject toJson() {
        JSONObject json = new JSONObject();
        try {
            json.put("items", itemsToJson());
        } catch (JSONException e) {
            // JSONException is checked, so it is wrapped in an unchecked exception and callers
            // such as AudioCacheSaver.writeFile need not handle it.
            throw new IllegalStateException(e);
        }
        return json;
    }

    public static AudioCacheMap fromJson(JSONObject json, int maxSize) throws JSONException {
        AudioCacheMap map = new AudioCacheMap(maxSize, null);
        map.putItems(json.getJSONArray("items"));
        return map;
    }

    private JSONArray itemsToJson() {
        JSONArray array = new JSONArray();
        // Walking entrySet does not change the access order, so the array lists items least
        // recently used first. putItems replays them in that order and rebuilds the same order.
        for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
            CacheItem item = entry.getValue();
            JSONObject object = new JSONObject();
            try {
                object.put("uri", entry.getKey());
                object.put("state", item.state.name());
                object.put("cached", item.cached);
                object.put("fileName", item.fileName);
                object.put("size", item.size);
            } catch (JSONException e) {
                throw new IllegalStateException(e);
            }
            array.put(object);
        }
        return array;
    }

    private void putItems(JSONArray array) {
        for (int i = 0; i < array.length(); i++) {
            JSONObject object = array.optJSONObject(i);
            CacheItem item = object != null ? obtainItem(object.optString("uri", "")) : null;
            if (item != null) {
                // valueOf throws IllegalArgumentException on an unknown name; items earlier in the
                // array are already stored when it does.
                item.state = CacheItem.CacheState.valueOf(object.optString("state", CacheItem.CacheState.NONE.name()));
                item.cached = object.optBoolean("cached");
                item.fileName = object.optString("fileName", "");
                item.size = object.optInt("size");
            }
        }
    }

    /**
     * The item of url, made if there is none. Making one past maxSize drops the least recently
     * used item and deletes its file.
     */
    private CacheItem obtainItem(String url) {
        if (url == null || url.length() <= 0 || maxSize <= 0) {
            return null;
        }
        CacheItem item = items.get(url);
        if (item == null) {
            item = new CacheItem();
            items.put(url, item);
            Iterator<Map.Entry<String, CacheItem>> iterator = items.entrySet().iterator();
            // Only entries older than the new one can go: the loop stops once the size falls to
            // maxSize (at least 1 here), and the new item is last in order.
            while (items.size() > maxSize && iterator.hasNext()) {
                Map.Entry<String, CacheItem> eldest = iterator.next();
                iterator.remove();
                deleteFileOf(eldest.getKey(), eldest.getValue());
            }
        }
        return item;
    }

    private void deleteFileOf(String url, CacheItem item) {
        if (!item.cached || item.fileName == null || item.fileName.length() <= 0) {
            return;
        }
        File file = new File(getDirectory(), item.fileName);
        // A file that is already gone counts as deleted, and the listener hears the outcome either
        // way. Items without a downloaded file return above without any call.
        boolean deleted = !file.exists() || file.delete();
        if (deleteListener != null) {
            deleteListener.onFileDeleted(url, file.getPath(), deleted);
        }
    }
}
