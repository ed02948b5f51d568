/*
 * Exposes two fixed switches of the audio cache as static methods. Both values are compile-time
 * constants, so each method always returns true and nothing can change them at run time.
 */
package com.belnorex.bible.king.james;

/**
 * The audio cache's settings for this app: downloaded tracks are kept in the app's cache folder,
 * and tracks queued for later are downloaded on their own.
 */
public final class CacheSettings {

    private static final boolean CACHE_ENABLED = true;
    private static final boolean AUTO_DOWNLOAD_ENABLED = true;

    private CacheSettings() {
    }

    /**
     * True when downloaded files may be written to and played from the cache folder.
     */
    public static boolean isCacheEnabled() {
        return CACHE_ENABLED;
    }

    /**
     * True when tracks left QUEUED are downloaded again when a playlist screen checks its cache.
     */
    public static boolean isAutoDownloadEnabled() {
        return AUTO_DOWNLOAD_ENABLED;
    }
}
