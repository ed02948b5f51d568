package com.belnorex.bible.king.james;

/**
 * Fallback that still opens dialog 2, with only the item's title and description.
 */
final class TrackInfoErrorRunnable implements Runnable {
    final Audio178006 owner;
    final AudioItem item;

    TrackInfoErrorRunnable(Audio178006 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void run() {
        this.owner.removeDialog(3);
        this.owner.clearTrackInfo();
        // The view is restored before the fields are set, the reverse of
        // TrackInfoMetadataCallback.
        this.owner.restoreTrackInfoView();
        this.owner.trackInfoTitle = item.title;
        this.owner.trackInfoArtist = "";
        this.owner.trackInfoAlbum = "";
        this.owner.trackInfoYear = "";
        this.owner.trackInfoShoutcast = "";
        this.owner.trackInfoDescription = item.description;
        this.owner.resetDatasourceHtmlMetadata();
        this.owner.showingTrackInfo = true;
        this.owner.showDialog(2);
        Analytics.trackEvent("Audio", "Show Track Info", "Error (AssetFileDescriptor)");
    }
}
