/*
 * Holds one snapshot of a stream's listener figures and song title. The constructor takes its
 * arguments in the same order that the page lists them.
 */
package com.belnorex.bible.king.james;

/**
 * The figures of a live stream's 7.html page (Shoutcast v1): its body reads
 * "currentListeners,status,peakListeners,maxListeners,uniqueListeners,bitrate,songTitle".
 */
public class TrackMetadata2 {
    /**
     * All zeros and an empty title. Because callers test by identity, a parsed page whose figures
     * are all zero is still not empty().
     */
    private static final TrackMetadata2 EMPTY = new TrackMetadata2(0, 0, 0, 0, 0, 0, "");

    /** 1 while the stream's source is connected, 0 otherwise. */
    public int status;
    public int currentListeners;
    public int uniqueListeners;
    public int peakListeners;
    public int maxListeners;
    /** In kbit/s. */
    public int bitrate;
    /**
     * Final and read only through getSongTitle, while the numeric fields stay public and can be
     * changed.
     */
    private final String songTitle;

    TrackMetadata2(int currentListeners, int status, int peakListeners, int maxListeners,
            int uniqueListeners, int bitrate, String songTitle) {
        this.currentListeners = currentListeners;
        this.status = status;
        this.peakListeners = peakListeners;
        this.maxListeners = maxListeners;
        this.uniqueListeners = uniqueListeners;
        this.bitrate = bitrate;
        this.songTitle = songTitle;
    }

    /** The song the stream plays; "" when the page names none. */
    public String getSongTitle() {
        return songTitle;
    }

    /** The one instance that stands for "no figures": callers compare with it by identity. */
    public static TrackMetadata2 empty() {
        return EMPTY;
    }
}
