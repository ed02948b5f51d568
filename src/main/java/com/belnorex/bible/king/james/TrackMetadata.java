/*
 * Copies three tags out of a MediaMetadataRetriever at construction. The retriever can therefore
 * be released straight afterwards, while the values remain in public fields.
 */
package com.belnorex.bible.king.james;

import android.media.MediaMetadataRetriever;

/**
 * The tags of an asset or a file as MediaMetadataRetriever reads them; a tag the file lacks is null.
 */
public class TrackMetadata {
    public String artist;
    public String album;
    public String year;

    /** Reads the tags of the retriever's data source, which must be set. */
    TrackMetadata(MediaMetadataRetriever retriever) {
        artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
        album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
        year = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
    }
}
