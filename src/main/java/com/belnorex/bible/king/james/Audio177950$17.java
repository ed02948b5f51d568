/*
 * Fills the activity's track-info fields from a TrackMetadata result, then removes dialog 3 and
 * shows dialog 2. A null result leaves artist, album and year empty, while the title and
 * description always come from the item.
 */
package com.belnorex.bible.king.james;

final class Audio177950$17 implements MetadataCallback {
	
	final Audio177950 this$0;
	final AudioItem item;
	
	Audio177950$17(Audio177950 this$0, AudioItem item) {
		this.this$0 = this$0;
		this.item = item;
	}

	@Override
	public final void onMetadata(TrackMetadata metadata) {
		this$0.removeDialog(3);
		Audio177950.clearTrackInfo(this$0);
		this$0.trackInfoTitle = item.title;
		if (metadata != null) {
			this$0.trackInfoArtist = metadata.artist;
			this$0.trackInfoAlbum = metadata.album;
			this$0.trackInfoYear = metadata.year;
		} else {
			this$0.trackInfoArtist = "";
			this$0.trackInfoAlbum = "";
			this$0.trackInfoYear = "";
		}
		this$0.trackInfoShoutcast = "";
		this$0.trackInfoDescription = item.description;
		Audio177950.updateTrackInfoViews(this$0);
		this$0.showingTrackInfo = true;
		Audio177950.prepareTrackInfoDialog(this$0);
		this$0.showDialog(2);
		Analytics.trackEvent("Audio",
				"Show Track Info",
				"MediaMetadata");
	}
}
