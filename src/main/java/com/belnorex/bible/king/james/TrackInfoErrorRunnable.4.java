package com.belnorex.bible.king.james;

/**
 * Shows track info with empty metadata fields, like the callback given null metadata, but calls
 * access$5100 earlier and logs a different analytics label.
 */
final class TrackInfoErrorRunnable implements Runnable {
    final Audio177972 outer;
    final AudioItem item;

    TrackInfoErrorRunnable(Audio177972 outer, AudioItem item) {
        this.outer = outer;
        this.item = item;
    }

    @Override
    public final void run() {
        // Show track info without metadata.
        outer.removeDialog(3);
        Audio177972.access$4900(outer);
        Audio177972.access$5100(outer);
        // Set track info metadata.
        outer.trackTitle = item.title;
        outer.trackArtist = "";
        outer.trackAlbum = "";
        outer.trackYear = "";
        outer.trackShoutcast = "";
        outer.trackDescription = item.description;
        Audio177972.access$4700(outer);
        outer.showingTrackInfo = true;
        outer.showDialog(2);
        Analytics.trackEvent("Audio", "Show Track Info", "Error (AssetFileDescriptor)");
    }
}
