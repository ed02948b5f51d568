/*
 * Runnable that shows dialog 2 for one item with only its title and description. It removes dialog
 * 3 first, blanks the artist, album, year and shoutcast fields, and logs an analytics event
 * labelled as an AssetFileDescriptor error.
 */
package com.belnorex.bible.king.james;

final class Audio177997$18 implements Runnable {
    final Audio177997 audio;
    final AudioItem item;

    Audio177997$18(Audio177997 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void run() {
        audio.removeDialog(3);
        audio.clearTrackInfo();
        audio.prepareTrackInfo();
        audio.trackInfoTitle = item.title;
        audio.trackInfoArtist = "";
        audio.trackInfoAlbum = "";
        audio.trackInfoYear = "";
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        audio.refreshTrackInfo();
        audio.showingTrackInfo = true;
        audio.showDialog(2);
        Analytics.trackEvent("Audio",
                "Show Track Info",
                "Error (AssetFileDescriptor)");
    }
}
