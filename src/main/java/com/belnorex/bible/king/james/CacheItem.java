/*
 * Holds the record that an AudioCacheMap keeps for each track URI, as public fields that callers
 * read and write directly.
 */
package com.belnorex.bible.king.james;

/**
 * One entry of an {@link AudioCacheMap}: the cache state of a track's URI, whether its file is
 * kept in the cache folder, the file's name in that folder and the saved size (play position).
 */
public class CacheItem {

    public enum CacheState {
        NONE, QUEUED, DOWNLOADING, DOWNLOADED, PLAYING, STREAMING, PAUSED, STOPPED, READY, CANCELLED, ERROR
    }

    public CacheState state = CacheState.NONE;
    /** True while the downloaded file is kept in the cache folder. */
    public boolean cached;
    /** The file's name inside the cache folder; empty when there is none. */
    public String fileName = "";
    public int size;

    /**
     * A new item with no state, no file and size 0, for a URI the cache does not know.
     */
    public static CacheItem empty() {
        // Each call builds a new object, so a change to one returned item never reaches another.
        return new CacheItem();
    }
}
