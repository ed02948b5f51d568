package com.belnorex.bible.king.james;

// presents basic track info when the asset file descriptor could not be used
final class Audio177998$18
implements Runnable {
	final /* synthetic */ Audio177998 this$0;
	final /* synthetic */ AudioItem val$track;

Audio177998$18(Audio177998 audio177998, final AudioItem audioItem) {
		super();
		this.this$0 = audio177998;
		this.val$track = audioItem;
	}

	// Runnable

	@Override
	public final void run() {
		// Same fields as the metadata path, but artist, album and year are always empty and the
		// event label marks this path.
		this.this$0.removeDialog(3);
		Audio177998.clearTrackInfo(this.this$0);
		Audio177998.prepareTrackInfoDialog(this.this$0);
		this.this$0.trackInfoTitle = this.val$track.title;
		this.this$0.trackInfoArtist = "";
		this.this$0.trackInfoAlbum = "";
		this.this$0.trackInfoYear = "";
		this.this$0.trackInfoShoutcast = "";
		this.this$0.trackInfoDescription = this.val$track.description;
		Audio177998.refreshTrackInfo(this.this$0);
		this.this$0.showingTrackInfo = true;
		this.this$0.showDialog(2);
		Analytics.trackEvent("Audio", "Show Track Info", "Error (AssetFileDescriptor)");
	}

}
