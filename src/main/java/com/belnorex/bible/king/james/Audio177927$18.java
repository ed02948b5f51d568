/*
 * Runnable that shows track info for an AudioItem without metadata: it removes dialog 3, clears
 * and prepares the track-info dialog, and fills only the title and description from the item,
 * leaving the other fields empty. It then shows dialog 2 and logs the error event.
 */
package com.belnorex.bible.king.james;

final class Audio177927$18
implements Runnable {
    final Audio177927 audio;
    final AudioItem item;

    Audio177927$18(Audio177927 audio, AudioItem audioItem) {
        this.audio = audio;
        this.item = audioItem;
    }

    @Override
    public final void run() {
        this.audio.removeDialog(3);
        this.audio.clearTrackInfo();
        this.audio.prepareTrackInfoDialog();
        this.audio.trackInfoTitle = this.item.title;
        this.audio.trackInfoArtist = "";
        this.audio.trackInfoAlbum = "";
        this.audio.trackInfoYear = "";
        this.audio.trackInfoShoutcast = "";
        this.audio.trackInfoDescription = this.item.description;
        this.audio.bindTrackInfoFields();
        this.audio.showingTrackInfo = true;
        this.audio.showDialog(2);
        Analytics.logEvent("Audio", "Show Track Info", "Error (AssetFileDescriptor)");
    }
}
