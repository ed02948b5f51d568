package com.belnorex.bible.king.james;

final class TrackInfoErrorTask implements Runnable {
    final Audio177937 owner;
    final AudioItem item;

	TrackInfoErrorTask(Audio177937 owner, AudioItem item) {
	    this.owner = owner;
	    this.item = item;
	}

    @Override
    public final void run() {
        this.owner.removeDialog(3);
        Audio177937.resetTrackInfo(this.owner);
        // Timer restarts before the fields are filled, unlike the metadata path.
        Audio177937.resetAutoHideTimer(this.owner);
        this.owner.trackInfoTitle = this.item.title;
        this.owner.trackInfoArtist = "";
        this.owner.trackInfoAlbum = "";
        this.owner.trackInfoYear = "";
        this.owner.trackInfoShoutcast = "";
        this.owner.trackInfoDescription = this.item.description;
        Audio177937.showBibleText(this.owner);
        this.owner.showingTrackInfo = true;
        this.owner.showDialog(2);
        Analytics.trackEvent("Audio", "Show Track Info", "Error (AssetFileDescriptor)");
    }
}
