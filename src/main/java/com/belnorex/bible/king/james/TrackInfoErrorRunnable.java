package com.belnorex.bible.king.james;

final class TrackInfoErrorRunnable implements Runnable {

    final AudioItem item;
    final Audio177940 audio;

    TrackInfoErrorRunnable(Audio177940 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void run() {
        // Unlike TrackInfoMetadataCallback, this refreshes controls before the fields are filled
        // and the flag is set.
        audio.removeDialog(3);
        audio.clearTrackInfo();
        audio.refreshControls();

        // Only the title and description come from the item; the other fields stay blank.
        audio.trackInfoTitle = item.title;
        audio.trackInfoArtist = "";
        audio.trackInfoAlbum = "";
        audio.trackInfoYear = "";
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        audio.updateTrackInfo();
        audio.showingTrackInfo = true;
        audio.showDialog(2);
        Analytics.trackEvent("Audio", "Show Track Info",
            "Error (AssetFileDescriptor)");
    }

}
