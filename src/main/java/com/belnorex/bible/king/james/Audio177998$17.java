package com.belnorex.bible.king.james;

// presents track info once the metadata is ready
final class Audio177998$17
implements MetadataCallback {
	final /* synthetic */ Audio177998 this$0;
	final /* synthetic */ AudioItem val$track;

Audio177998$17(Audio177998 audio177998,
			final AudioItem audioItem) {
		super();
		this.this$0 = audio177998;
		this.val$track = audioItem;
	}

	// MetadataCallback

	@Override
	public final void onMetadata(TrackMetadata trackMetadata) {
		// Dialog 3 is removed before dialog 2 is shown with the new info.
		this.this$0.removeDialog(3);
		Audio177998.clearTrackInfo(this.this$0);
		this.this$0.trackInfoTitle = this.val$track.title;
		// With null metadata, artist, album and year are set empty, so values from a previous
		// track are not shown.
		if (trackMetadata != null) {
			this.this$0.trackInfoArtist = trackMetadata.artist;
			this.this$0.trackInfoAlbum = trackMetadata.album;
			this.this$0.trackInfoYear = trackMetadata.year;
		} else {
			this.this$0.trackInfoArtist = "";
			this.this$0.trackInfoAlbum = "";
			this.this$0.trackInfoYear = "";
		}
		this.this$0.trackInfoShoutcast = "";
		this.this$0.trackInfoDescription = this.val$track.description;
		Audio177998.refreshTrackInfo(this.this$0);
		this.this$0.showingTrackInfo = true;
		Audio177998.prepareTrackInfoDialog(this.this$0);
		this.this$0.showDialog(2);
		Analytics.trackEvent("Audio", "Show Track Info", "MediaMetadata");
	}

}
