/*
 * Shows the track-info dialog with only the item's title and description, leaving the other fields
 * blank. It logs the analytics event under an AssetFileDescriptor error label.
 */
package com.belnorex.bible.king.james;

final class Audio177963$18 implements Runnable {

    final Audio177963 audio;
    final AudioItem item;

    Audio177963$18(final Audio177963 owner, final AudioItem audioItem) {
        audio = owner;
        item = audioItem;
    }

    @Override
    public final void run() {
        audio.removeDialog(3);
        audio.clearTrackInfo();
        // Here prepareTrackInfoDialog runs before the fields are set, while the metadata callback
        // calls it after refreshTrackInfo.
        audio.prepareTrackInfoDialog();
        audio.trackInfoTitle = item.title;
        audio.trackInfoArtist = "";
        audio.trackInfoAlbum = "";
        audio.trackInfoYear = "";
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        audio.refreshTrackInfo();
        audio.showingTrackInfo = true;
        audio.showDialog(2);
        Analytics.trackEvent("Audio", "Show Track Info", "Error (AssetFileDescriptor)");
    }
}
