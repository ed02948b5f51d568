package com.belnorex.bible.king.james;

/**
 * Shows the same dialog as MetadataShowCallback but without metadata. The analytics label marks
 * this as the error path.
 */
final class Audio178014$18 implements Runnable {
    final AudioItem item;
    final Audio178014 holyBible178014;
    
    Audio178014$18(final Audio178014 audio178014, final AudioItem item) {
        this.holyBible178014 = audio178014;
        this.item = item;
    }
    
    @Override
    public final void run() {
        this.holyBible178014.removeDialog(3);
        this.holyBible178014.resetTrackInfo();
        // Here the view is prepared before the fields are set, unlike in MetadataShowCallback.
        this.holyBible178014.prepareTrackInfoView();
        this.holyBible178014.trackInfoTitle = this.item.title;
        this.holyBible178014.trackInfoArtist = "";
        this.holyBible178014.trackInfoAlbum = "";
        this.holyBible178014.trackInfoYear = "";
        this.holyBible178014.trackInfoShoutcast = "";
        this.holyBible178014.trackInfoDescription = this.item.description;
        this.holyBible178014.refreshTrackInfo();
        this.holyBible178014.showingTrackInfo = true;
        this.holyBible178014.showDialog(2);
        Analytics.trackEvent("Audio", "Show Track Info", "Error (AssetFileDescriptor)");
    }
}
