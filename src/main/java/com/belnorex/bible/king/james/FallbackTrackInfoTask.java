package com.belnorex.bible.king.james;

/**
 * Shows the track info dialog with only the item's own title and description when no metadata
 * could be read.
 */
final class FallbackTrackInfoTask implements Runnable {
    final Audio177986 audio;
    final AudioItem item;

    FallbackTrackInfoTask(Audio177986 audio, AudioItem audioitem) {
        this.audio = audio;
        this.item = audioitem;
    }

    @Override
    public final void run() {
        // Dialog 3 is removed first, as on the metadata path.
        this.audio.removeDialog(3);
        this.audio.resetTrackInfo();
        this.audio.prepareTrackInfoDialog();
        this.audio.trackInfoTitle = this.item.title;
        this.audio.trackInfoArtist = "";
        this.audio.trackInfoAlbum = "";
        this.audio.trackInfoYear = "";
        this.audio.trackInfoShoutcast = "";
        this.audio.trackInfoDescription = this.item.description;
        this.audio.refreshTrackInfoViews();
        this.audio.showingTrackInfo = true;
        this.audio.showDialog(2);
        // This label separates the fallback path from the metadata path.
        Analytics.trackEvent("Audio", "Show Track Info", "Error (AssetFileDescriptor)");
    }
}
