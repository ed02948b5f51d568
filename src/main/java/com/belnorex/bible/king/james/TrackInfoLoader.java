/*
 * Declares the cache contract, keying every item and file by its track URL. The setters change an
 * item's size, cache state and downloaded flag, and the download, cancel and delete calls act on
 * the file behind that same URL.
 */
package com.belnorex.bible.king.james;

import android.app.PendingIntent;

/**
 * What the audio cache offers its clients: the cache state and file of each track URI, and the
 * downloads and deletions of those files. {@link AudioCacheService} implements it.
 */
public interface TrackInfoLoader {

    /**
     * Told of each change of an item's cache state.
     */
    interface StatusListener {
        /**
         * Receives the URL whose state changed together with the new state.
         */
        void onStatusChanged(String url, CacheItem.CacheState status);
    }

    void setItemSize(String url, int size);

    void updateItem(String url, int size, CacheItem.CacheState status);

    void setItemStatus(String url, CacheItem.CacheState status);

    void setItemFlag(String url, boolean isDownloaded);

    boolean startDownload(String url, boolean allowOverwriteExisting, boolean autoplay, PendingIntent autoplayIntent);

    String getCacheDirectory();

    void mergeAndDelete(String cacheFileName);

    void setCurrentFile(String cacheFileName);

    boolean download(String url);

    void cancelDownload(String url);

    boolean deleteItem(String url);

    CacheItem getItem(String url);

    boolean isAvailable(String url);

    boolean hasFile(String url);

    String getFilePath(String url);

    String getTempPath(String baseUri);
}
