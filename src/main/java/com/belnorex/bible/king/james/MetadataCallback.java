package com.belnorex.bible.king.james;

/** Answer of AssetInfoTask and StreamInfoTask, on the main thread. */
public interface MetadataCallback {
    /** The track's tags, or null when they could not be read. */
    void onMetadata(TrackMetadata metadata);
}
